// Stand-in for Immersive Portals' PortalPlaceholderBlock (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.world.level.block.Block;

public class PortalPlaceholderBlock extends Block {
}
