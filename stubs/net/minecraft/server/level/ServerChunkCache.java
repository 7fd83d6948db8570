// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source; tickets load chunks.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) {
        super(level);
    }

    /** Loads the chunks within {@code distance} chunks of {@code pos}. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                getChunk(pos.x + dx, pos.z + dz, true);
            }
        }
    }
}
