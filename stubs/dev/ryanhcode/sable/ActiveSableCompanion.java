// Stand-in for Sable's ActiveSableCompanion (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/** Answers sub-level queries from the levels' containers. */
public class ActiveSableCompanion implements SableCompanion {
    public SubLevel getContaining(Level level, Vec3i pos) {
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        LevelPlot plot = container.getPlot(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        return plot == null ? null : plot.getSubLevel();
    }

    public SubLevel getContaining(Level level, Position pos) {
        return getContaining(level, BlockPos.containing(pos));
    }

    @Override
    public SubLevel getContaining(Entity entity) {
        return getContaining(entity.level(), entity.position());
    }

    /** The client sub-level holding a position of the client's current level. */
    public ClientSubLevel getContainingClient(Position pos) {
        return getContaining(Minecraft.getInstance().level, pos) instanceof ClientSubLevel client ? client : null;
    }

    /** The sub-level the entity is tracked to (standing on it), or {@code null}. */
    public SubLevel getTrackingSubLevel(Entity entity) {
        return entity instanceof EntityMovementExtension extension ? extension.sable$getTrackingSubLevel() : null;
    }

    @Override
    public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
        SubLevel tracking = getTrackingSubLevel(entity);
        return tracking != null ? tracking : getContaining(entity);
    }

    /** The level's sub-levels whose world bounds intersect the box. */
    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
        List<SubLevel> found = new ArrayList<>();
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        if (container == null) {
            return found;
        }
        for (SubLevel subLevel : container.getAllSubLevels()) {
            BoundingBox3dc bounds = subLevel.boundingBox();
            if (!subLevel.isRemoved() && bounds != null
                    && bounds.minX() <= box.maxX() && bounds.maxX() >= box.minX()
                    && bounds.minY() <= box.maxY() && bounds.maxY() >= box.minY()
                    && bounds.minZ() <= box.maxZ() && bounds.maxZ() >= box.minZ()) {
                found.add(subLevel);
            }
        }
        return found;
    }

    @Override
    public boolean isInPlotGrid(Level level, Position pos) {
        return isInPlotGrid(level, BlockPos.containing(pos));
    }

    @Override
    public boolean isInPlotGrid(Level level, Vec3i pos) {
        return isInPlotGrid(level, new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
    }

    @Override
    public boolean isInPlotGrid(Level level, ChunkPos pos) {
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        return container != null && container.inBounds(pos);
    }
}
