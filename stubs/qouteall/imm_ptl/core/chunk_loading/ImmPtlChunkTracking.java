// Stand-in for Immersive Portals' ImmPtlChunkTracking (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.chunk_loading;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class ImmPtlChunkTracking {
    private record Watch(ServerPlayer player, ResourceKey<Level> dimension, int chunkX, int chunkZ) {}

    private static final Set<Watch> WATCHED = new HashSet<>();

    public static boolean isPlayerWatchingChunk(ServerPlayer player, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        synchronized (WATCHED) {
            return WATCHED.contains(new Watch(player, dimension, chunkX, chunkZ));
        }
    }
}
