package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Routes each entry of Sable's snapshot packet ({@code ClientboundSableSnapshotDualPacket}) to the
 * client sub-level container that actually holds the entry's plot slot, instead of only the level's own
 * container. Entries belonging to a parked ghost are dropped; entries whose slot is held by no loaded
 * container are reported with Sable's usual error message.
 *
 * The snapshot itself is handed to the owner's real {@code receiveSnapshot} with the packet's tick, pose
 * and receive mode, so the interpolation state is updated exactly as the stock handler would.
 */
@Mixin(value = ClientboundSableSnapshotDualPacket.class, remap = false)
public abstract class SableSnapshotCrossContainerMixin {

    @Shadow
    @Final
    private int interpolationTick;

    @Shadow
    @Final
    private List<ClientboundSableSnapshotDualPacket.Entry> entries;

    @WrapMethod(method = "handleClient(Lnet/minecraft/world/level/Level;Ldev/ryanhcode/sable/network/packets/PacketReceiveMode;)V")
    private void mic$routeToOwningContainer(final Level level,
            final PacketReceiveMode packetReceiveMode,
            final Operation<Void> original) {
        for (final ClientboundSableSnapshotDualPacket.Entry entry : this.entries) {
            final int slotX = ChunkPos.getX(entry.plotCoordinate());
            final int slotZ = ChunkPos.getZ(entry.plotCoordinate());
            final ClientSubLevelContainer owner = SubLevelPortalTransitClient.containerHoldingSlot(level, slotX, slotZ);
            if (owner != null && owner.getSubLevel(slotX, slotZ) instanceof final ClientSubLevel subLevel) {
                if (SubLevelPortalTransitClient.isParkedGhost(subLevel.getUniqueId())) {
                    continue; // parked ghost: the snapshot is not applied
                }
                owner.getInterpolation().receiveSnapshot(subLevel, this.interpolationTick, entry.pose(), packetReceiveMode);
            } else {
                Sable.LOGGER.error("Received a sub-level movement packet for a non-existent sub-level");
            }
        }
    }
}
