// Stand-in for Immersive Portals' BlockManipulationClient (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.block_manipulation;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class BlockManipulationClient {
    public static ResourceKey<Level> remotePointedDim;
    public static HitResult remoteHitResult;

    public static boolean isPointingToPortal() {
        return remotePointedDim != null;
    }

    /** Picking through portals needs the game's renderer state: no-op here (mixin target). */
    public static void updatePointedBlock(float tickDelta) {
    }
}
