// Stand-in for Minecraft's ChunkSource (the game is not rebuilt): the loaded chunks, held in a map.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Level level;
    private final LevelLightEngine lightEngine;

    public ChunkSource() {
        this.level = null;
        this.lightEngine = new LevelLightEngine(true, true);
    }

    /** A source that makes empty chunks of {@code level} on demand. */
    public ChunkSource(Level level) {
        this.level = level;
        this.lightEngine = new LevelLightEngine(true, level.dimensionType().hasSkyLight());
    }

    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk == null && load && level != null) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunks.put(ChunkPos.asLong(x, z), chunk);
        }
        return chunk;
    }

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
