// Stand-in for Minecraft's ChunkHolder: one chunk position's holder on the server.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

/**
 * Holds only a position and height accessor, unlike the game's holder, which also tracks chunk
 * loading.
 */
public class ChunkHolder {
    private final ChunkPos pos;
    private final LevelHeightAccessor levelHeightAccessor;

    public ChunkHolder(ChunkPos pos, LevelHeightAccessor levelHeightAccessor) {
        this.pos = pos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public interface PlayerProvider {
        List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly);
    }
}
