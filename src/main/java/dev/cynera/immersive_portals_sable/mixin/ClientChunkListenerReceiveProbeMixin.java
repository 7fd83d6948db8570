/*
 * Logs plot chunk packets at three points in the client packet listener: entry to the
 * chunk-with-light handler, its return, and entry to the chunk update step. Each hook skips chunks
 * whose two coordinates both lie within 62,500 chunks of the origin, so ordinary terrain writes no
 * log lines. Vanilla first calls the handler on the network thread and then requeues it to the
 * client thread, so the entry log, which records the thread name, can appear once per thread. The
 * completion log only covers threads whose name contains "Render".
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Logs plot chunk packets as they pass through {@link ClientPacketListener}: on entry to
 * {@code handleLevelChunkWithLight} (with the thread name), on its return when running on a
 * render thread, and on entry to {@code updateLevelChunk}.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientChunkListenerReceiveProbeMixin {

    @Inject(method = "handleLevelChunkWithLight", at = @At("HEAD"))
    private void mic$probeListenerReceive(ClientboundLevelChunkWithLightPacket pkt, CallbackInfo ci) {
        int chunkX = pkt.getX();
        int chunkZ = pkt.getZ();
        // Skipping needs both coordinates at or below 62,500 in magnitude; a single far coordinate
        // is enough to log.
        if (Math.abs(chunkX) <= 250_000 / 4 && Math.abs(chunkZ) <= 250_000 / 4) return;

        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] RECEIVE-LISTENER plot chunk [{}, {}] " +
                        "reached handleLevelChunkWithLight on thread '{}'.",
                chunkX, chunkZ, Thread.currentThread().getName());
    }

    /**
     * A RETURN injection fires only on a normal return, so a call that exits by throwing, such as
     * the network-thread pass, leaves no completion line.
     */
    @Inject(method = "handleLevelChunkWithLight", at = @At("RETURN"))
    private void mic$probeListenerCompleted(ClientboundLevelChunkWithLightPacket pkt, CallbackInfo ci) {
        int chunkX = pkt.getX();
        int chunkZ = pkt.getZ();
        if (Math.abs(chunkX) <= 250_000 / 4 && Math.abs(chunkZ) <= 250_000 / 4) return;
        String threadName = Thread.currentThread().getName();
        // Only report completions that ran on a render thread.
        if (!threadName.contains("Render")) return;
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] RECEIVE-LISTENER plot chunk [{}, {}] " +
                        "COMPLETED handleLevelChunkWithLight.",
                chunkX, chunkZ);
    }

    /**
     * updateLevelChunk receives the chunk coordinates directly rather than the packet, so the
     * filter reads its arguments.
     */
    @Inject(method = "updateLevelChunk", at = @At("HEAD"))
    private void mic$probeUpdateLevelChunk(int chunkX, int chunkZ, ClientboundLevelChunkPacketData chunkData, CallbackInfo ci) {
        if (Math.abs(chunkX) <= 250_000 / 4 && Math.abs(chunkZ) <= 250_000 / 4) return;

        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] RECEIVE-LISTENER plot chunk [{}, {}] reached updateLevelChunk.",
                chunkX, chunkZ);
    }
}
