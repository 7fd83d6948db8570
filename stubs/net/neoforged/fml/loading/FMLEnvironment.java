// Stand-in for FML's FMLEnvironment. The host sets these before the mod loads; a run is a
// dev run unless the host says production.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static boolean production = Boolean.getBoolean("fml.production");
    public static Dist dist = Dist.CLIENT;
}
