// Stand-in for Sable's EntitySubLevelUtil (the physics sub-level mod is not rebuilt): mixin target; only what CyneRa needs.
package dev.ryanhcode.sable.api.entity;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.entity.Entity;

public class EntitySubLevelUtil {
    /** Moves an entity out of the sub-level's plot to where that spot is in the world. */
    public static void kickEntity(SubLevel subLevel, Entity entity) {
        entity.setPos(subLevel.logicalPose().transformPosition(entity.position()));
    }
}
