// Stand-in for Immersive Portals' IEPlayerMoveC2SPacket duck (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.ducks;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IEPlayerMoveC2SPacket {
    ResourceKey<Level> ip_getPlayerDimension();
}
