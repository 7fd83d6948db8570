// Stand-in for Sable's LevelPlot (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A square of 2^logSize x 2^logSize chunks at grid position plotPos, holding one sub-level's blocks. */
public class LevelPlot {
    public final ChunkPos plotPos;
    private final int logSize;
    private final Map<ChunkPos, PlotChunkHolder> chunks = new LinkedHashMap<>();
    private BoundingBox3i boundingBox;
    private SubLevel subLevel;

    public LevelPlot(ChunkPos plotPos, int logSize) {
        this.plotPos = plotPos;
        this.logSize = logSize;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public void setSubLevel(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** Block bounds of the plot's contents ({@code null} until blocks are placed). */
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox3ic bounds) {
        boundingBox = bounds == null ? null : new BoundingBox3i(0, 0, 0, 0, 0, 0).set(bounds);
    }

    public ChunkPos getChunkMin() {
        return new ChunkPos(plotPos.x << logSize, plotPos.z << logSize);
    }

    public ChunkPos getChunkMax() {
        return new ChunkPos(((plotPos.x + 1) << logSize) - 1, ((plotPos.z + 1) << logSize) - 1);
    }

    /** Whether the block column (x, z) lies in this plot. */
    public boolean contains(int blockX, int blockZ) {
        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        return chunkX >> logSize == plotPos.x && chunkZ >> logSize == plotPos.z;
    }

    public LevelChunk getChunk(ChunkPos pos) {
        PlotChunkHolder holder = chunks.get(pos);
        return holder == null ? null : holder.getChunk();
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return chunks.values();
    }

    /** Records a loaded chunk of this plot. */
    public void addChunk(ChunkPos pos, LevelChunk chunk) {
        chunks.put(pos, new PlotChunkHolder(chunk));
    }
}
