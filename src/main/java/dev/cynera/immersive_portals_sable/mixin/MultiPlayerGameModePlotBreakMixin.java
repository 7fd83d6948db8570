package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.render.PlotChunkArrival;
import dev.cynera.immersive_portals_sable.transit.SubLevelCrossingPick;
import dev.cynera.immersive_portals_sable.transit.SubLevelPlotBlockReads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The client half of digging plot blocks. Once {@code canInteractWithBlock} passes, the dig guards
 * in {@code startDestroyBlock} / {@code continueDestroyBlock} read the block at the raw position,
 * which on a held plot can be air in the client level, so the dig returns early. Those guard reads
 * are resolved across levels, and {@code destroyBlock} removes the block from the level that
 * actually houses the plot position.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModePlotBreakMixin {

    /** Block state at the position, resolved across levels when it belongs to a plot. */
    @WrapOperation(
            method = {"startDestroyBlock", "continueDestroyBlock"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState mic$plotStateAcrossLevels(ClientLevel level, BlockPos pos,
                                                 Operation<BlockState> original) {
        BlockState state = SubLevelPlotBlockReads.acrossLevels(level, pos, original.call(level, pos));
        if (MIC$PROBE && pos != null && Math.abs(pos.getX()) > 1_000_000) {
            // `continueDestroyBlock` reads this every dug tick, so self-throttle hard
            long now = System.nanoTime();
            if (now - mic$lastProbeNanos > 250_000_000L) {
                mic$lastProbeNanos = now;
                ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] client dig probe: {} -> {} (air={}).",
                        pos.toShortString(), state, state.isAir());
            }
        }
        return state;
    }

    @Unique private static final boolean MIC$PROBE = System.getenv("CYNERA_PICK_PROBE") != null;
    @Unique private static long mic$lastProbeNanos;

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void mic$destroyAcrossLevels(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        Level housing = SubLevelPlotBlockReads.housingLevelFor(Minecraft.getInstance().level, pos);
        if (housing == null) return;
        BlockState state = housing.getBlockState(pos);
        if (state.isAir()) {
            // the housing level has nothing at this position: there is nothing to break
            cir.setReturnValue(false);
            return;
        }
        // play the break sound where the block is actually seen
        SubLevelCrossingPick.Picked picked =
                SubLevelCrossingPick.picked(Minecraft.getInstance().level, pos);
        if (picked != null && picked.worldLocation() != null) {
            SoundType sound = state.getSoundType();
            Minecraft.getInstance().level.playLocalSound(picked.worldLocation().x,
                    picked.worldLocation().y, picked.worldLocation().z, sound.getBreakSound(),
                    SoundSource.BLOCKS, (sound.getVolume() + 1.0f) / 2.0f,
                    sound.getPitch() * 0.8f, false);
        }
        boolean removed = housing.removeBlock(pos, false);
        if (!removed) {
            cir.setReturnValue(false);
            return;
        }
        state.getBlock().destroy(housing, pos, state);
        // resync the hull's mesh right away - this removal is client-local
        if (housing instanceof ClientLevel housedClient) {
            PlotChunkArrival.markHullSectionsDirty(housedClient, pos);
        }
        cir.setReturnValue(true);
    }
}
