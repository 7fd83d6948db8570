package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStopMovingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import foundry.veil.api.network.handler.PacketContext;

import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Sable's "stop moving sub-level" packet ({@code ClientboundStopMovingSubLevelPacket}) looks up its target
 * in the level's own container only. This routes the stop to the client sub-level in whichever loaded
 * container holds the plot slot. A stop addressed to a parked ghost is swallowed; if no owning client
 * sub-level is found, the stock handling runs.
 */
@Mixin(value = ClientboundStopMovingSubLevelPacket.class, remap = false)
public abstract class SableStopMovingCrossContainerMixin {

    @Shadow
    @Final
    private long plotCoordinate;

    @WrapMethod(method = "handle(Lfoundry/veil/api/network/handler/PacketContext;)V")
    private void mic$routeToOwningContainer(final PacketContext context, final Operation<Void> original) {
        final int slotX = ChunkPos.getX(this.plotCoordinate);
        final int slotZ = ChunkPos.getZ(this.plotCoordinate);
        final ClientSubLevelContainer owner = SubLevelPortalTransitClient.containerHoldingSlot(context.level(), slotX, slotZ);
        if (owner != null && owner.getSubLevel(slotX, slotZ) instanceof final ClientSubLevel subLevel) {
            // A parked ghost does not receive the stop.
            if (SubLevelPortalTransitClient.isParkedGhost(subLevel.getUniqueId())) {
                return;
            }
            subLevel.receiveServerMovementStop();
            return;
        }
        // No owning client sub-level found: fall back to the stock handling.
        original.call(context);
    }
}
