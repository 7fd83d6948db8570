/*
 * Three wraps intercept the Rapier pipeline's reads while it handles block changes and chunk
 * section additions. Each asks SubLevelPhysicsCut.isCut for the position in the pipeline's server
 * level and, when cut, hands back the shared EMPTY neighborhood or the default air state instead
 * of the real data; otherwise the original read runs. @Pseudo and require = 0 let the mixin load
 * without effect if Sable or these call sites are absent. The cut is only seen when one of these
 * two methods runs, so colliders built earlier are not touched here.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.transit.SubLevelPhysicsCut;
import dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.util.LevelAccelerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps Sable's Rapier pipeline from building colliders at positions {@link SubLevelPhysicsCut}
 * marks as cut: on block changes and chunk section additions, a cut position reads as air with
 * an empty voxel neighborhood.
 */
@Pseudo
@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class RapierPhysicsPipelineCutMixin {

    /**
     * The pipeline's own server level, needed because the neighborhood and accelerator wraps
     * receive no level argument to pass to isCut.
     */
    @Shadow
    @Final
    private ServerLevel level;

    /**
     * One wrap serves both methods, so a single block change and a whole section load treat a cut
     * position the same way.
     */
    @WrapOperation(method = {"handleBlockChange", "handleChunkSectionAddition"}, at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/physics/chunk/VoxelNeighborhoodState;getState(Ldev/ryanhcode/sable/util/LevelAccelerator;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/chunk/LevelChunk;)Ldev/ryanhcode/sable/physics/chunk/VoxelNeighborhoodState;"), require = 0)
    private VoxelNeighborhoodState mic$cutNeighborhood(LevelAccelerator accelerator, BlockPos pos,
                                                       LevelChunk chunk, Operation<VoxelNeighborhoodState> original) {
        if (SubLevelPhysicsCut.isCut(level, pos)) {
            // The pipeline gets the shared EMPTY state in place of the one computed from the
            // chunk.
            return VoxelNeighborhoodState.EMPTY;
        }
        return original.call(accelerator, pos, chunk);
    }

    /**
     * Here the call's own level argument shadows the field, so isCut checks the level the pipeline
     * was reading from.
     */
    @WrapOperation(method = "handleBlockChange", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"), require = 0)
    private BlockState mic$cutColliderData(ServerLevel level, BlockPos pos,
                                           Operation<BlockState> original) {
        if (SubLevelPhysicsCut.isCut(level, pos)) {
            // Reading as air keeps the pipeline from producing collider data for this block.
            return Blocks.AIR.defaultBlockState();
        }
        return original.call(level, pos);
    }

    /**
     * Section additions read through the LevelAccelerator rather than the ServerLevel, so they
     * need this separate wrap.
     */
    @WrapOperation(method = "handleChunkSectionAddition", at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/util/LevelAccelerator;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"), require = 0)
    private BlockState mic$cutSectionColliderData(LevelAccelerator accelerator, BlockPos pos,
                                                  Operation<BlockState> original) {
        // The accelerator carries no level this code can use, so the check falls back on the
        // shadowed pipeline level.
        if (SubLevelPhysicsCut.isCut(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // Positions that are not cut read exactly as before.
        return original.call(accelerator, pos);
    }
}
