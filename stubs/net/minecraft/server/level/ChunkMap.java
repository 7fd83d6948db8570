// Stand-in for Minecraft's ChunkMap: the server level's chunk holder map (CyneRa only mixes into it).
package net.minecraft.server.level;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }
}
