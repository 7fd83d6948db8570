/*
 * Works out, on the server, which other dimension a player is really acting in when a block
 * position falls in this level's plot grid but no sub-level here owns it. crossDimensionHomeLevel
 * rejects client levels and owned positions. It then walks every other server level for a live
 * ServerSubLevel that contains the same position and that isShownTo says the player can see,
 * returning the first such level or null.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.MicImmersivePortalsBridge;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3dc;

import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;

public final class SubLevelCrossDimensionInteraction {

    private SubLevelCrossDimensionInteraction() {}

    /**
     * Null means the interaction stays in the player's own level; the same BlockPos is looked up
     * unchanged in each other level.
     */
    public static ServerLevel crossDimensionHomeLevel(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) {
            return null;
        }
        Level own = player.level();
        if (own == null || own.isClientSide()) {
            return null;
        }

        try {
            SableCompanion sable = SableCompanion.INSTANCE;
            if (sable == null || !sable.isInPlotGrid(own, pos)) {
                return null;
            }
            // A sub-level in the player's own level already owns this position, so no other
            // dimension is needed.
            if (Sable.HELPER.getContaining(own, pos) != null) {
                return null;
            }

            MinecraftServer server = player.serverLevel().getServer();
            for (ServerLevel other : server.getAllLevels()) {
                if (other == own) {
                    continue;
                }
                if (!(Sable.HELPER.getContaining(other, pos) instanceof ServerSubLevel hull)
                        || hull.isRemoved()
                        || !isShownTo(player, other, hull)) {
                    continue;
                }
                return other;
            }
            return null;
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.debug(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                            + " cross-dimension interaction resolution failed at {}.",
                    pos, t);
            return null;
        }
    }

    /**
     * Visible means the hull tracks the player, or the chunk under its logical position is watched
     * through portal chunk tracking or pinned by the bridge.
     */
    private static boolean isShownTo(ServerPlayer player, ServerLevel homeLevel, ServerSubLevel hull) {
        if (hull.getTrackingPlayers().contains(player.getUUID())) {
            return true;
        }

        Vector3dc position = hull.logicalPose().position();
        // Flooring before the shift keeps negative coordinates in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is chunk -1.
        int chunkX = (int) Math.floor(position.x()) >> 4;
        int chunkZ = (int) Math.floor(position.z()) >> 4;
        if (ImmPtlChunkTracking.isPlayerWatchingChunk(player, homeLevel.dimension(), chunkX, chunkZ)) {
            return true;
        }
        return MicImmersivePortalsBridge.isChunkPinnedFor(player, homeLevel.dimension(), chunkX, chunkZ);
    }
}
