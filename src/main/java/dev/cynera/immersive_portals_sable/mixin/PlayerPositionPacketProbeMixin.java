/*
 * Hooks the head of the client's forced-position packet handler and, only while
 * SubLevelCrossingProbe reports hot, logs the packet's position, rotation and relative flags; it
 * never changes or cancels how the packet is handled.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelCrossingProbe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Logs every forced position the server syncs the client to, while the crossing probe is hot.
 */
@Mixin(ClientPacketListener.class)
public abstract class PlayerPositionPacketProbeMixin {

    /**
     * A HEAD inject runs before the handler's own thread check, so it can see the same packet once
     * on the network thread and again after it is rescheduled onto the client thread.
     */
    @Inject(method = "handleMovePlayer",
            at = @At("HEAD"))
    private void mic$logForcedSync(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
        // The cheap hot check comes first, so a cold probe costs nothing per packet.
        if (!SubLevelCrossingProbe.isHot()) return;
        // log only the pass that runs on the client thread
        if (!Minecraft.getInstance().isSameThread()) return;
        // Relatives lists which values are offsets rather than absolute, so x=0.0 with X in
        // relatives means no change on that axis.
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] [CROSSING PROBE] SERVER SYNC pos=({}, {}, {}) yaw={} pitch={} relatives={}",
                packet.getX(), packet.getY(), packet.getZ(),
                packet.getYRot(), packet.getXRot(), packet.getRelativeArguments());
    }
}
