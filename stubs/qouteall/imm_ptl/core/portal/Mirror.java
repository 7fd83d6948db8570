// Stand-in for Immersive Portals' Mirror (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Mirror extends Portal {
    public Mirror(EntityType<?> type, Level level) {
        super(type, level);
    }
}
