// Stand-in for Immersive Portals' BreakablePortalEntity (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal.nether_portal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.portal.Portal;

public class BreakablePortalEntity extends Portal {
    public BlockPortalShape blockPortalShape;
    public UUID reversePortalId;

    public BreakablePortalEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isOneWay() {
        return reversePortalId == null;
    }
}
