// Stand-in for Minecraft's ClientChunkCache (the game is not rebuilt): the client level's chunk
// source; drop() forgets a chunk.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        super(level);
        this.level = level;
    }

    public void drop(ChunkPos pos) {
        chunks.remove(ChunkPos.asLong(pos.x, pos.z));
    }
}
