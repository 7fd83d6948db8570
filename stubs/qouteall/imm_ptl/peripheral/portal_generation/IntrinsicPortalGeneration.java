// Stand-in for Immersive Portals' IntrinsicPortalGeneration (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.peripheral.portal_generation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class IntrinsicPortalGeneration {
    /** Frame detection and portal spawning are the mod's world work: nothing is lit here. */
    public static boolean onFireLitOnObsidian(ServerLevel level, BlockPos firePos, Entity lighter) {
        return false;
    }
}
