package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.transit.SubLevelViewerClientDimension;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.ducks.IEPlayerMoveC2SPacket;

/**
 * Records, for every client move packet, the dimension the client believes it is in, as
 * Immersive Portals tags it onto the packet. Taps {@code HEAD} of
 * {@code ServerGamePacketListenerImpl.handleMovePlayer}.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerPlayerClientDimensionMixin {
    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void mic$recordClientDimension(final ServerboundMovePlayerPacket packet, final CallbackInfo ci) {
        if (packet instanceof IEPlayerMoveC2SPacket tagged) {
            SubLevelViewerClientDimension.observe(
                ((ServerGamePacketListenerImpl) (Object) this).player,
                tagged.ip_getPlayerDimension());
        }
    }
}
