/*
 * Sends server broadcasts for chunks inside the Sable plot area to the players tracking the
 * sub-level, rather than to the players near the chunk position. Both hooks apply the same test:
 * the holder's level must be a ServerLevel with a Sable sub-level container, and the chunk
 * position must lie inside that container's bounds. The player lookup answers imm_ptl's handler
 * with the container's trackers. The broadcast wrapper then sends each packet through
 * PacketRedirection in place of the normal send.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.network.PacketRedirection;

/**
 * Sends broadcasts for Sable plot chunks to the players tracking the sub-level.
 *
 * <p>For a plot chunk, imm_ptl's {@code redirectGetPlayers} handler is replaced by
 * {@link ServerSubLevelContainer#getPlayersTracking}, and {@code broadcast} delivers
 * each packet through {@link PacketRedirection} tagged with the plot's dimension.
 */
@Mixin(value = ChunkHolder.class, priority = 2000)
public abstract class ChunkHolderPlotBroadcastMixin {

    /**
     * The level this holder belongs to; only a ServerLevel instance turns on the plot routing.
     */
    @Shadow @Final private LevelHeightAccessor levelHeightAccessor;

    /**
     * Runs at the start of imm_ptl's own redirectGetPlayers handler, so setting a return value
     * cancels that handler, and returning without one leaves it to run as usual.
     */
    @TargetHandler(
            mixin = "qouteall.imm_ptl.core.mixin.common.chunk_sync.MixinChunkHolder",
            name = "redirectGetPlayers"
    )
    @Inject(method = "@MixinSquared:Handler", at = @At("HEAD"), cancellable = true)
    private void mic$plotBroadcastsGoToSubLevelTrackers(
            ChunkHolder.PlayerProvider playerProvider, ChunkPos pos, boolean sendToAll,
            CallbackInfoReturnable<List<ServerPlayer>> cir
    ) {
        if (!(this.levelHeightAccessor instanceof ServerLevel sl)) return;
        ServerSubLevelContainer cont = SubLevelContainer.getContainer(sl);
        // A missing container or an out-of-bounds position falls through to imm_ptl's logic; for
        // plot chunks the sendToAll flag is not consulted.
        if (cont == null || !cont.inBounds(pos)) return;
        cir.setReturnValue(cont.getPlayersTracking(pos));
    }

    /**
     * Wraps the whole method so the plot branch can skip the original send entirely; non-plot
     * chunks reach original.call with unchanged arguments.
     */
    @WrapMethod(method = "broadcast")
    private void mic$redirectPlotBroadcasts(List<ServerPlayer> players, Packet<?> msg,
                                            Operation<Void> original) {
        if (this.levelHeightAccessor instanceof ServerLevel sl) {
            ServerSubLevelContainer cont = SubLevelContainer.getContainer(sl);
            if (cont != null && cont.inBounds(((ChunkHolder) (Object) this).getPos())) {
                // Plot chunk: redirect each packet to the plot's dimension for every recipient.
                for (ServerPlayer player : players) {
                    // The dimension is always the holder's own level, whatever dimension each
                    // recipient is currently in.
                    PacketRedirection.sendRedirectedMessage(player, sl.dimension(), msg);
                }
                // Returning here skips the original broadcast, so plot packets are not also sent
                // without the redirection.
                return;
            }
        }

        original.call(players, msg);
    }
}
