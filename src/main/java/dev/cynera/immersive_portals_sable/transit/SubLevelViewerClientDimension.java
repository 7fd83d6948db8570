package dev.cynera.immersive_portals_sable.transit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * The dimension the server currently believes a player's client inhabits, as last reported by
 * the client itself. This can differ from the player's server-side level.
 */
public final class SubLevelViewerClientDimension {

    /** Last reported client dimension, keyed by player UUID. */
    private static final Map<UUID, ResourceKey<Level>> BELIEVED = new ConcurrentHashMap<>();

    private SubLevelViewerClientDimension() {
    }

    /** Records the dimension {@code player}'s client reported; ignores null arguments. */
    public static void observe(ServerPlayer player, ResourceKey<Level> reported) {
        if (player == null || reported == null) {
            return;
        }
        BELIEVED.put(player.getUUID(), reported);
    }

    /** The raw client report, or {@code null} when it has never reported. */
    public static ResourceKey<Level> lastReported(ServerPlayer player) {
        return player == null ? null : BELIEVED.get(player.getUUID());
    }

    /** Drops the player's report. */
    public static void forget(ServerPlayer player) {
        if (player != null) {
            BELIEVED.remove(player.getUUID());
        }
    }

    /**
     * Resolves the client's own {@link ServerLevel}: the reported dimension when it differs
     * from the player's server-side level and is loaded, otherwise
     * {@link ServerPlayer#serverLevel()}.
     */
    public static ServerLevel clientSideLevel(ServerPlayer player) {
        ServerLevel serverSide = player.serverLevel();
        ResourceKey<Level> believed = BELIEVED.get(player.getUUID());
        if (believed == null || believed == serverSide.dimension()) {
            return serverSide;
        }
        ServerLevel clientSide = player.server.getLevel(believed);
        return clientSide != null ? clientSide : serverSide;
    }
}
