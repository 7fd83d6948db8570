// Stand-in for Immersive Portals' PortalGenInfo (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal.custom_portal_gen;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

public class PortalGenInfo {
    public final ResourceKey<Level> from;
    public final ResourceKey<Level> to;
    public final BlockPortalShape fromShape;
    public final BlockPortalShape toShape;

    public PortalGenInfo(ResourceKey<Level> from, ResourceKey<Level> to, BlockPortalShape fromShape, BlockPortalShape toShape) {
        this.from = from;
        this.to = to;
        this.fromShape = fromShape;
        this.toShape = toShape;
    }

    /** Spawning the four-portal cluster needs the running server's worlds: none here. */
    public <T extends BreakablePortalEntity> BreakablePortalEntity[] generateBiWayBiFacedPortal(EntityType<T> entityType) {
        return new BreakablePortalEntity[0];
    }

    /** Placing placeholder blocks needs the running server's worlds: no-op here. */
    public void generatePlaceholderBlocks() {
    }
}
