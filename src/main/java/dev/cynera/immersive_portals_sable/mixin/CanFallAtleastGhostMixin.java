package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.CanFallAtleastHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes Sable's {@code CanFallAtleastHelper.canFallAtleastWithSubLevels} sweep through
 * {@link SubLevelGhostCollision}.
 *
 * <p>{@link #mic$ghostIntersecting} augments the broad-phase sub-level list,
 * {@link #mic$ghostLastPose} may swap a sub-level's last pose for a ghost pose and records
 * the plot gates and housing level for the sub-level being checked, and
 * {@link #mic$readFromHousingLevel} reads block states from that housing level, returning
 * air where an active gate is not solid. The routing state is thread-local and cleared at
 * the start and return of the sweep.
 */
@Mixin(value = CanFallAtleastHelper.class, remap = false)
public abstract class CanFallAtleastGhostMixin {

    /**
     * Augments the broad-phase intersection list and resets the routing state.
     */
    @WrapOperation(
            method = "canFallAtleastWithSubLevels",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/ActiveSableCompanion;"
                            + "getAllIntersecting(Lnet/minecraft/world/level/Level;"
                            + "Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;)Ljava/lang/Iterable;"))
    private static Iterable<SubLevel> mic$ghostIntersecting(
            ActiveSableCompanion helper,
            Level level,
            BoundingBox3dc box,
            Operation<Iterable<SubLevel>> original) {
        mic$plotBlockLevel.remove();
        mic$activeGates.remove();
        return SubLevelGhostCollision.augmentIntersecting(original.call(helper, level, box), level, box, null);
    }

    @Inject(method = "canFallAtleastWithSubLevels", at = @At("RETURN"))
    private static void mic$clearPlotBlockRouting(CallbackInfoReturnable<Vector3d> cir) {
        mic$plotBlockLevel.remove();
        mic$activeGates.remove();
    }

    @WrapOperation(
            method = "canFallAtleastWithSubLevels",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/SubLevel;lastPose()Ldev/ryanhcode/sable/companion/math/Pose3dc;"))
    private static Pose3dc mic$ghostLastPose(SubLevel sub, Operation<Pose3dc> original,
                                             @Local(argsOnly = true) AABB probedBox,
                                             @Local(argsOnly = true) Level level) {
        // Block reads below go to the sub-level's own level when it differs from the swept one.
        Level housing = sub.getLevel();
        mic$plotBlockLevel.set(housing != null && housing != level ? housing : null);
        Pose3dc ghost = SubLevelGhostCollision.ghostLastPose(sub, probedBox, level);
        // With a ghost pose only its plot gate applies; otherwise the real gates for the probing entity.
        Entity mover = SubLevelGhostCollision.poseProbeEntity();
        mic$activeGates.set(mover == null ? null
                : ghost != null
                        ? mic$asList(SubLevelGhostCollision.plotGateFor(sub, probedBox, level))
                        : SubLevelGhostCollision.realGatesFor(sub, mover, probedBox));
        return ghost != null ? ghost : original.call(sub);
    }

    @Unique
    private static List<SubLevelGhostCollision.PlotGate> mic$asList(
            SubLevelGhostCollision.PlotGate gate) {
        return gate == null ? null : List.of(gate);
    }

    @Unique
    private static final ThreadLocal<List<SubLevelGhostCollision.PlotGate>> mic$activeGates =
            new ThreadLocal<>();

    /**
     * The level block reads are routed to during the sweep, or null for the swept level.
     */
    @Unique
    private static final ThreadLocal<Level> mic$plotBlockLevel = new ThreadLocal<>();

    @WrapOperation(
            method = "canFallAtleastWithSubLevels",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;"
                            + "getBlockState(Lnet/minecraft/core/BlockPos;)"
                            + "Lnet/minecraft/world/level/block/state/BlockState;"))
    private static BlockState mic$readFromHousingLevel(Level level, BlockPos pos,
                                                       Operation<BlockState> original) {
        // A cell that any active gate does not treat as solid reads as air.
        List<SubLevelGhostCollision.PlotGate> gates = mic$activeGates.get();
        if (gates != null) {
            for (SubLevelGhostCollision.PlotGate gate : gates) {
                if (!gate.solidAt(pos)) return Blocks.AIR.defaultBlockState();
            }
        }
        Level plot = mic$plotBlockLevel.get();
        return plot != null ? plot.getBlockState(pos) : original.call(level, pos);
    }
}
