// Stand-in for Sable's SableCompanion (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** The sub-level queries other mods use. */
public interface SableCompanion {
    SableCompanion INSTANCE = Sable.HELPER;

    /** The sub-level whose plot holds the entity, or {@code null}. */
    SubLevel getContaining(Entity entity);

    /** The sub-level the entity rides on (stands on or is carried by), or {@code null}. */
    SubLevel getTrackingOrVehicleSubLevel(Entity entity);

    /** Whether the position lies in the level's plot grid. */
    boolean isInPlotGrid(Level level, Position pos);

    boolean isInPlotGrid(Level level, Vec3i pos);

    boolean isInPlotGrid(Level level, ChunkPos pos);
}
