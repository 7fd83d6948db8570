package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks Sable's snapshot receive so pending portal-transit transforms are applied to each snapshot
 * as it arrives (see {@link SubLevelPortalTransitClient#applyPendingTransforms}).
 */
@Mixin(SubLevelSnapshotInterpolator.class)
public abstract class SubLevelSnapshotInterpolatorMixin {

    @Inject(method = "receiveSnapshot", at = @At("HEAD"))
    private void mic$transformLateSnapshots(int gameTick, Pose3dc data, CallbackInfo ci) {
        SubLevelPortalTransitClient.applyPendingTransforms((SubLevelSnapshotInterpolator) (Object) this, gameTick, data);
    }
}
