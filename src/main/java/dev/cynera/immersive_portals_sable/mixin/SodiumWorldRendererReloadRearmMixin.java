/*
 * Mixin that asks SubLevelRenderRearm to re-arm all sub-level render slots after Sodium's world
 * renderer switches level or reloads. Both hooks inject at TAIL, so the request comes after
 * Sodium's own method body has finished.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.render.SubLevelRenderRearm;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-arms every Sable sub-level render slot when Sodium's world renderer switches level or
 * reloads.
 */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public abstract class SodiumWorldRendererReloadRearmMixin {
    /**
     * The two hooks differ only in the reason string passed to requestAll.
     */
    @Inject(method = "setLevel", at = @At("TAIL"))
    private void mic$rearmOnLevelSwitch(final CallbackInfo ci) {
        SubLevelRenderRearm.requestAll("sodium world renderer level switch");
    }

    @Inject(method = "reload", at = @At("TAIL"))
    private void mic$rearmOnReload(final CallbackInfo ci) {
        SubLevelRenderRearm.requestAll("sodium world renderer reload");
    }
}
