// Stand-in for Sable's SubLevelContainer (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
// It also implements the mod's SubLevelContainerUuidAccessor, which the mixin runtime adds in the game (none runs here).
package dev.ryanhcode.sable.api.sublevel;

import dev.cynera.immersive_portals_sable.mixin.SubLevelContainerUuidAccessor;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import org.joml.Vector2i;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * A level's grid of side x side plot slots starting at plot-grid position {@code origin}; slot (x, z)
 * holds at most one sub-level, whose plot spans 2^logSize chunks each way.
 */
public abstract class SubLevelContainer implements SubLevelContainerUuidAccessor {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final Level level;
    private final Vector2i origin;
    private final int side;
    private final int logSize;
    private final SubLevel[] slots;
    private final BitSet occupancy = new BitSet();
    private final Map<UUID, SubLevel> subLevelsByUUID = new HashMap<>();
    private final List<SubLevel> allSubLevels = new ArrayList<>();

    protected SubLevelContainer(Level level, Vector2i origin, int side, int logSize) {
        this.level = level;
        this.origin = origin;
        this.side = side;
        this.logSize = logSize;
        this.slots = new SubLevel[side * side];
        synchronized (CONTAINERS) {
            CONTAINERS.put(level, this);
        }
    }

    public static SubLevelContainer getContainer(Level level) {
        synchronized (CONTAINERS) {
            return CONTAINERS.get(level);
        }
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) getContainer((Level) level);
    }

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return (ClientSubLevelContainer) getContainer((Level) level);
    }

    public Level getLevel() {
        return level;
    }

    /** Plot-grid position of slot (0, 0). */
    public Vector2i getOrigin() {
        return origin;
    }

    public int getLogSize() {
        return logSize;
    }

    public int getIndex(int x, int z) {
        return x + z * side;
    }

    /** Slots reserved by sub-levels, loaded or stored. */
    public BitSet getOccupancy() {
        return occupancy;
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return allSubLevels;
    }

    public SubLevel getSubLevel(UUID uuid) {
        return subLevelsByUUID.get(uuid);
    }

    public SubLevel getSubLevel(int x, int z) {
        return x < 0 || z < 0 || x >= side || z >= side ? null : slots[getIndex(x, z)];
    }

    public boolean inBounds(ChunkPos pos) {
        int x = (pos.x >> logSize) - origin.x;
        int z = (pos.z >> logSize) - origin.y;
        return x >= 0 && z >= 0 && x < side && z < side;
    }

    public boolean inBounds(BlockPos pos) {
        return inBounds(new ChunkPos(pos));
    }

    /** The plot covering a chunk, or {@code null}. */
    public LevelPlot getPlot(ChunkPos pos) {
        if (!inBounds(pos)) {
            return null;
        }
        SubLevel subLevel = getSubLevel((pos.x >> logSize) - origin.x, (pos.z >> logSize) - origin.y);
        return subLevel == null ? null : subLevel.getPlot();
    }

    public LevelChunk getChunk(ChunkPos pos) {
        LevelPlot plot = getPlot(pos);
        return plot == null ? null : plot.getChunk(pos);
    }

    /** Creates the sub-level {@code uuid} in slot (x, z) at {@code pose}. */
    public SubLevel allocateSubLevel(UUID uuid, int x, int z, Pose3d pose) {
        SubLevel subLevel = createSubLevel(uuid, new ChunkPos(origin.x + x, origin.y + z), pose);
        int index = getIndex(x, z);
        slots[index] = subLevel;
        occupancy.set(index);
        subLevelsByUUID.put(uuid, subLevel);
        allSubLevels.add(subLevel);
        return subLevel;
    }

    protected abstract SubLevel createSubLevel(UUID uuid, ChunkPos plotPos, Pose3d pose);

    public void removeSubLevel(int x, int z, SubLevelRemovalReason reason) {
        SubLevel subLevel = getSubLevel(x, z);
        if (subLevel != null) {
            removeSubLevel(subLevel, reason);
        }
    }

    /** Removes a sub-level; a removed one frees its slot, an unloaded one keeps it reserved. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        ChunkPos plotPos = subLevel.getPlot().plotPos;
        int x = plotPos.x - origin.x;
        int z = plotPos.z - origin.y;
        if (getSubLevel(x, z) == subLevel) {
            slots[getIndex(x, z)] = null;
            if (reason == SubLevelRemovalReason.REMOVED) {
                occupancy.clear(getIndex(x, z));
                clearPlotBlocks(subLevel.getPlot());
            }
        }
        subLevelsByUUID.remove(subLevel.getUniqueId(), subLevel);
        allSubLevels.remove(subLevel);
        subLevel.markRemoved(reason);
    }

    /** A removed sub-level's blocks leave its plot. */
    private void clearPlotBlocks(LevelPlot plot) {
        BoundingBox3ic bounds = plot.getBoundingBox();
        if (bounds == null) {
            return;
        }
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
                new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()))) {
            level.removeBlock(pos, false);
        }
    }

    @Override
    public Map<UUID, SubLevel> mic$getSubLevelsByUUID() {
        return subLevelsByUUID;
    }

    /** A plot chunk arrived or was generated: it is recorded in its plot. */
    public void newPopulatedChunk(ChunkPos pos, LevelChunk chunk) {
        LevelPlot plot = getPlot(pos);
        if (plot != null) {
            plot.addChunk(pos, chunk);
        }
    }
}
