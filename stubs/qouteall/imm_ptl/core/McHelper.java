// Stand-in for Immersive Portals' McHelper (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class McHelper {
    public static <T extends Entity> List<T> findEntitiesByBox(Class<T> entityClass, Level level, AABB box,
                                                               double maxEntitySizeHalf, Predicate<T> predicate) {
        List<T> out = new ArrayList<>();
        // maxEntitySizeHalf is ignored here and the search is a plain getEntitiesOfClass over the
        // box; Immersive Portals widens its section search by it.
        for (T entity : level.getEntitiesOfClass(entityClass, box)) {
            if (predicate.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    public static Vec3 getEyeOffset(Entity entity) {
        return new Vec3(0.0, entity.getEyeHeight(), 0.0);
    }

    public static Vec3 getEyePos(Entity entity) {
        return entity.position().add(getEyeOffset(entity));
    }

    public static Vec3 getLastTickEyePos(Entity entity) {
        return new Vec3(entity.xo, entity.yo, entity.zo).add(getEyeOffset(entity));
    }

    public static void setEyePos(Entity entity, Vec3 eyePos, Vec3 lastTickEyePos) {
        Vec3 offset = getEyeOffset(entity);
        Vec3 feet = eyePos.subtract(offset);
        Vec3 lastFeet = lastTickEyePos.subtract(offset);
        entity.setPos(feet);
        entity.xo = lastFeet.x;
        entity.yo = lastFeet.y;
        entity.zo = lastFeet.z;
        entity.xOld = lastFeet.x;
        entity.yOld = lastFeet.y;
        entity.zOld = lastFeet.z;
    }

    /** Re-derives the entity's box from its position. */
    public static void updateBoundingBox(Entity entity) {
        entity.setPos(entity.position());
    }
}
