package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotInfoDualPacket;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Sable's snapshot-cadence packet ({@code ClientboundSableSnapshotInfoDualPacket}) advances the
 * interpolation clock of the level's own container only. This wraps the handler so that, after the stock
 * handling, the same timing info is also delivered to every other loaded container, keeping their
 * interpolation clocks in step.
 */
@Mixin(value = ClientboundSableSnapshotInfoDualPacket.class, remap = false)
public abstract class SableSnapshotInfoCrossContainerMixin {

    @Shadow
    @Final
    private int msSinceLast;

    @Shadow
    @Final
    private int gameTick;

    @Shadow
    @Final
    private boolean stopped;

    @WrapMethod(method = "handleClient(Lnet/minecraft/world/level/Level;)V")
    private void mic$advanceAllContainerClocks(final Level level, final Operation<Void> original) {
        original.call(level);
        SubLevelPortalTransitClient.forEachOtherLoadedContainer(level,
                c -> c.getInterpolation().receiveInfo(this.msSinceLast, this.gameTick, this.stopped));
    }
}
