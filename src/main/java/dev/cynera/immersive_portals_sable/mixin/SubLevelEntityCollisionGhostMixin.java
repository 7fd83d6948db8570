package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.ryanhcode.sable.util.LevelAccelerator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link SubLevelEntityCollision#collide} (Sable's entity-vs-sub-level collision) see the
 * ghost sub-levels provided by {@link SubLevelGhostCollision}.
 *
 * <ul>
 *   <li><b>Intersecting iteration</b> ({@link #mic$ghostIntersecting}): lets
 *       {@link SubLevelGhostCollision} add intersecting ghosts to the original iterable.</li>
 *   <li><b>Logical/last pose</b> ({@link #mic$ghostLogicalPose} / {@link #mic$ghostLastPose}):
 *       hands back a ghost's pose where one applies, otherwise the sub-level's own.</li>
 *   <li><b>Block reads</b> ({@link #mic$onlyPresentHalfSolid}): filters block-state reads through
 *       the active {@link SubLevelGhostCollision.PlotGate}s and reads from the sub-level's
 *       {@link SubLevel#getLevel() housing level} when it differs from the entity's level.</li>
 * </ul>
 */
@Mixin(value = SubLevelEntityCollision.class, remap = false)
public abstract class SubLevelEntityCollisionGhostMixin {

    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getAllIntersecting(Lnet/minecraft/world/level/Level;Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;)Ljava/lang/Iterable;"))
    private static Iterable<SubLevel> mic$ghostIntersecting(ActiveSableCompanion helper, Level level,
            BoundingBox3dc bounds, Operation<Iterable<SubLevel>> original,
            @Local(argsOnly = true) Entity entity) {
        return SubLevelGhostCollision.augmentIntersecting(original.call(helper, level, bounds), level, bounds, entity);
    }

    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/SubLevel;logicalPose()Ldev/ryanhcode/sable/companion/math/Pose3d;"))
    private static Pose3d mic$ghostLogicalPose(SubLevel subLevel, Operation<Pose3d> original,
            @Local(argsOnly = true) Entity entity) {
        Pose3d ghost = SubLevelGhostCollision.ghostLogicalPose(subLevel, entity.getBoundingBox(), entity.level());
        mic$armGates(subLevel, entity, ghost != null);
        return ghost != null ? ghost : original.call(subLevel);
    }

    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/SubLevel;lastPose()Ldev/ryanhcode/sable/companion/math/Pose3dc;"))
    private static Pose3dc mic$ghostLastPose(SubLevel subLevel, Operation<Pose3dc> original,
            @Local(argsOnly = true) Entity entity) {
        Pose3dc ghost = SubLevelGhostCollision.ghostLastPose(subLevel, entity.getBoundingBox(), entity.level());
        mic$armGates(subLevel, entity, ghost != null);
        return ghost != null ? ghost : original.call(subLevel);
    }

    /**
     * The {@link SubLevelGhostCollision.PlotGate} list filtering block-state reads, armed by
     * {@link #mic$armGates} for the sub-level being collided; {@code null} when no gate applies.
     */
    @Unique
    private static final ThreadLocal<List<SubLevelGhostCollision.PlotGate>> mic$activeGate = new ThreadLocal<>();

    /**
     * Accelerator over the sub-level's {@link SubLevel#getLevel() housing level} when that differs
     * from the entity's level; {@code null} otherwise.
     */
    @Unique
    private static final ThreadLocal<LevelAccelerator> mic$plotBlockSource = new ThreadLocal<>();

    /** Housing level behind {@link #mic$plotBlockSource}. */
    @Unique
    private static final ThreadLocal<Level> mic$plotBlockLevel = new ThreadLocal<>();

    @Inject(method = "collide", at = @At("RETURN"))
    private static void mic$clearRoutingState(CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> cir) {
        mic$activeGate.remove();
        mic$plotBlockSource.remove();
        mic$plotBlockLevel.remove();
    }

    /**
     * Arms the routing state for the sub-level being collided: a ghost gets its single plot gate
     * for the entity's box, anything else gets its real gates.
     */
    @Unique
    private static void mic$armGates(SubLevel subLevel, Entity entity, boolean ghostQuery) {
        if (ghostQuery) {
            SubLevelGhostCollision.PlotGate gate =
                    SubLevelGhostCollision.plotGateFor(subLevel, entity.getBoundingBox(), entity.level());
            mic$activeGate.set(gate == null ? null : List.of(gate));
        } else {
            mic$activeGate.set(SubLevelGhostCollision.realGatesFor(subLevel, entity, entity.getBoundingBox()));
        }
        mic$armBlockSource(subLevel, entity);
    }

    @Unique
    private static void mic$armBlockSource(SubLevel subLevel, Entity entity) {
        Level housing = subLevel.getLevel();
        if (housing == null || housing == entity.level()) {
            mic$plotBlockSource.set(null);
            mic$plotBlockLevel.set(null);
            return;
        }
        if (mic$plotBlockLevel.get() != housing) {
            mic$plotBlockLevel.set(housing);
            mic$plotBlockSource.set(new LevelAccelerator(housing));
        } else {
            // Reused accelerator: drop block states cached by earlier queries.
            mic$plotBlockSource.get().clearCache();
        }
    }

    /**
     * Routes the block-state read: AIR where an active gate does not report the cell
     * {@link SubLevelGhostCollision.PlotGate#solidAt solid}, otherwise the housing-level
     * accelerator if one is armed, else the original read.
     */
    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Ldev/ryanhcode/sable/util/LevelAccelerator;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private static BlockState mic$onlyPresentHalfSolid(LevelAccelerator accelerator, BlockPos pos,
            Operation<BlockState> original) {
        List<SubLevelGhostCollision.PlotGate> gates = mic$activeGate.get();
        if (gates != null) {
            // A cell reads as solid only if every active gate reports it solid.
            for (SubLevelGhostCollision.PlotGate gate : gates) {
                if (!gate.solidAt(pos)) return Blocks.AIR.defaultBlockState();
            }
        }
        LevelAccelerator housed = mic$plotBlockSource.get();
        return housed != null ? housed.getBlockState(pos) : original.call(accelerator, pos);
    }
}
