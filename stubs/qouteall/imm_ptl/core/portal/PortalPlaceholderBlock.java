// Stand-in for Immersive Portals' PortalPlaceholderBlock (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;

public class PortalPlaceholderBlock extends Block {
    /** The block Immersive Portals fills a lit frame's opening with. */
    public static final PortalPlaceholderBlock instance = new PortalPlaceholderBlock();

    public PortalPlaceholderBlock() {
        super("immersive_portals:nether_portal_block", SoundType.GLASS, false, false);
    }

    /** The opening is walked and flown through. */
    @Override
    public boolean hasCollision() {
        return false;
    }
}
