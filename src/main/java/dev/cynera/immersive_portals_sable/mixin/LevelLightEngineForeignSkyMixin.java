package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stash per-section SKY data queued into a light engine that has no sky engine of its own, for
 * the foreign sky-light sample. No-op for engines with their own sky engine.
 */
@Mixin(LevelLightEngine.class)
public abstract class LevelLightEngineForeignSkyMixin {

    @Shadow
    @Final
    private LightEngine<?, ?> skyEngine;

    @Inject(method = "queueSectionData", at = @At("HEAD"))
    private void mic$stashForeignSky(final LightLayer type, final SectionPos pos, final DataLayer data,
        final CallbackInfo ci) {
        if (type != LightLayer.SKY || skyEngine != null) return;
        SubLevelForeignSkyLight.accept((LevelLightEngine) (Object) this, pos, data);
    }
}
