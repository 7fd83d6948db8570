/*
 * Wraps every ClientLevel.getBlockState call inside LevelRenderer.renderLevel. The vanilla read
 * runs first, then SubLevelPlotBlockReads.acrossLevels may substitute a state from another level,
 * and renderLevel receives that result. When the probe environment variable is set, plot positions
 * are logged at most twice per second.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelPlotBlockReads;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Resolve the block state read during level rendering across levels, so plot-local sub-level
 * targets get their actual block outline.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererPlotOutlineMixin {
    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/multiplayer/ClientLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState mic$plotStateAcrossLevels(final ClientLevel level, final BlockPos pos,
        final Operation<BlockState> original) {
        // The original read always runs and is handed to acrossLevels as the fallback.
        final BlockState fallback = original.call(level, pos);
        final BlockState state = SubLevelPlotBlockReads.acrossLevels(level, pos, fallback);
        // Only positions with x beyond a million, the plot-coordinate range, are logged; pos is
        // null-checked before use.
        if (MIC$PROBE && pos != null && Math.abs(pos.getX()) > 1_000_000) {
            final long now = System.nanoTime();
            if (now - mic$lastProbeNanos > 500_000_000L) {
                mic$lastProbeNanos = now;
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] outline state probe: {} -> {} (air={}).",
                    pos.toShortString(), state, state.isAir());
            }
        }
        return state;
    }

    /**
     * Read once at class initialisation.
     */
    @Unique
    private static final boolean MIC$PROBE =
        System.getenv("CYNERA_PICK_PROBE") != null;
    /**
     * Static, so one timestamp rate-limits the probe across all renderer instances.
     */
    @Unique
    private static long mic$lastProbeNanos;
}
