/*
 * Mixin that calls SubLevelArrivalForces.beforeQueuedForces with each server sub-level at the
 * start of applyQueuedForces, before Sable's own body runs. @Pseudo and require = 0 let the mod
 * load when the target class or method is absent.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.transit.SubLevelArrivalForces;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each sub-level to {@link SubLevelArrivalForces} right before Sable applies its queued forces.
 */
@Pseudo
@Mixin(value = ServerSubLevel.class, remap = false)
public abstract class ServerSubLevelArrivalForcesMixin {
    @Inject(method = "applyQueuedForces", at = @At("HEAD"), require = 0)
    private void mic$replayArrivalForces(final CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not typed as a ServerSubLevel at
        // compile time.
        SubLevelArrivalForces.beforeQueuedForces((ServerSubLevel) (Object) this);
    }
}
