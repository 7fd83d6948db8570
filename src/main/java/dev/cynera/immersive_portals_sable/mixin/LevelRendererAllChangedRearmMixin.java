/*
 * Hooks the end of LevelRenderer.allChanged so every full renderer reset is followed by a request
 * to fetch all sub-level render data again.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.render.SubLevelRenderRearm;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After a whole-world renderer reset, request sub-level render data again.
 */
@Mixin(value = LevelRenderer.class, priority = 2000)
public abstract class LevelRendererAllChangedRearmMixin {
    /**
     * TAIL runs after allChanged's own body; priority 2000 applies this mixin after lower-priority
     * mixins on LevelRenderer.
     */
    @Inject(method = "allChanged", at = @At("TAIL"))
    private void mic$rearmSubLevelRenderData(final CallbackInfo ci) {
        SubLevelRenderRearm.requestAll("level renderer allChanged");
    }
}
