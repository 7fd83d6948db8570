// Stand-in for Immersive Portals' NetherPortalEntity (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal.nether_portal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class NetherPortalEntity extends BreakablePortalEntity {
    public static final EntityType<NetherPortalEntity> ENTITY_TYPE = new EntityType<>(NetherPortalEntity::new);

    public NetherPortalEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
