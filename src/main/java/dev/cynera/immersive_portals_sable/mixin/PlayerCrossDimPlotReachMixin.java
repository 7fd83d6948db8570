package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelCrossDimensionInteraction;
import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reach for plot blocks of sub-levels that live in another dimension than the player. On the
 * server, a block whose plot has a cross-dimension home level
 * ({@link SubLevelCrossDimensionInteraction#crossDimensionHomeLevel}) is in reach when the eye,
 * mapped into the plot frame through any of the hull's pick ghosts in the player's dimension, is
 * within the scaled reach of the block; on the client, a block in a sub-level whose recorded
 * dimension differs from the player's is always in reach.
 */
@Mixin(Player.class)
public abstract class PlayerCrossDimPlotReachMixin {

    @Inject(method = "canInteractWithBlock", at = @At("HEAD"), cancellable = true)
    private void mic$reachCrossDimensionPlots(BlockPos pos, double slop,
                                               CallbackInfoReturnable<Boolean> cir) {
        // the server decides cross-dimension reach from the plot's home level: the eye, mapped into
        // the plot frame through the hull's pick ghosts in the player's dimension, must be in reach
        if ((Object) this instanceof ServerPlayer sp) {
            ServerLevel home = SubLevelCrossDimensionInteraction.crossDimensionHomeLevel(sp, pos);
            SubLevel hull = home == null ? null : Sable.HELPER.getContaining(home, pos);
            if (hull != null) {
                Pose3dc base = hull.logicalPose();
                double plotRange = (sp.blockInteractionRange() + slop) / Math.max(1e-6, base.scale().x());
                for (SubLevelGhostCollision.PickGhost ghost : SubLevelGhostCollision.pickGhosts(hull, sp.level())) {
                    Vec3 probedEye = ghost.mapPose(base).transformPositionInverse(sp.getEyePosition());
                    if (new AABB(pos).distanceToSqr(probedEye) < plotRange * plotRange) {
                        cir.setReturnValue(true);
                        return;
                    }
                }
            }
            return;
        }
        // client: pass when the containing sub-level is recorded in another dimension
        Player self = (Player) (Object) this;
        if (!self.level().isClientSide()) return;
        try {
            SubLevel ship = Sable.HELPER.getContaining(self.level(), pos);
            if (ship == null) return;
            ResourceKey<Level> home = SubLevelClientDimensions.dimensionOf(ship.getUniqueId());
            if (home != null && home != self.level().dimension()) {
                cir.setReturnValue(true);
            }
        } catch (Throwable ignored) {
        }
    }
}
