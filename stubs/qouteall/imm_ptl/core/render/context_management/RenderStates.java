// Stand-in for Immersive Portals' RenderStates (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.render.context_management;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class RenderStates {
    public static ResourceKey<Level> originalPlayerDimension;
}
