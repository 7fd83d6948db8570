package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.cynera.immersive_portals_sable.render.SubLevelDrawLight;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds foreign light to the packed light color: the world light at the position when one is
 * known, otherwise sky light sampled from the getter's engine or, for a skyless client level,
 * from the client level's own light engine.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererPlotSkyLightMixin {

    @ModifyReturnValue(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
        at = @At("RETURN"))
    private static int mic$foreignSkylight(final int packed, final BlockAndTintGetter level,
                                           final BlockState state, final BlockPos pos) {
        final boolean bake = !(level instanceof ClientLevel);
        if (SubLevelDrawLight.lightingBlockEntity()) return packed;
        final int world = SubLevelForeignSkyLight.worldLight(pos, bake);
        if (world >= 0) {
            final int sky = Math.max((packed >> 20) & 0xF, (world >> 4) & 0xF);
            final int block = Math.max((packed >> 4) & 0xF, world & 0xF);
            final int lit = (sky << 20) | (block << 4);
            SubLevelForeignSkyLight.probeBake(pos, packed, lit, "world");
            return lit;
        }
        final LevelLightEngine engine = SubLevelForeignSkyLight.engineOf(level);
        final int sky;
        if (engine != null) {
            sky = SubLevelForeignSkyLight.sample(engine, pos);
        } else {
            // No engine for this getter: sample the client level only where it has no sky light of its own.
            final ClientLevel actual = Minecraft.getInstance().level;
            if (actual == null || actual.dimensionType().hasSkyLight()) {
                SubLevelForeignSkyLight.probeBake(pos, packed, packed, "engine");
                return packed;
            }
            sky = SubLevelForeignSkyLight.sample(actual.getLightEngine(), pos);
        }
        if (sky <= 0) {
            SubLevelForeignSkyLight.probeBake(pos, packed, packed, "engine-skyless");
            return packed;
        }
        SubLevelForeignSkyLight.probeBake(pos, packed, packed | (Math.min(sky, 15) << 20), "stash");
        return packed | (Math.min(sky, 15) << 20);
    }
}
