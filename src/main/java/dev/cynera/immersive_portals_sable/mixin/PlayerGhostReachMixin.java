package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelCrossingPick;
import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reach for plot blocks of a sub-level found across levels, including where it shows along a
 * portal crossing:
 *
 * <ol>
 * <li>Clicks from past the door plane within the doorway are refused
 * ({@code SubLevelCrossingPick.wrongSideRefusal}).
 * <li>The block passes when the eye, mapped into the plot frame through any of the hull's pick
 * ghosts ({@link SubLevelGhostCollision#pickGhosts}), is within the scaled reach of the block.
 * <li>On the client, the block also passes when its picked hit's honest distance is within reach.
 * </ol>
 */
@Mixin(value = Player.class, priority = 500)
public abstract class PlayerGhostReachMixin extends LivingEntity {

    protected PlayerGhostReachMixin(EntityType<? extends LivingEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Shadow
    public abstract double blockInteractionRange();

    // diagnostic logging, enabled by the CYNERA_PICK_PROBE environment variable
    @Unique
    private static boolean mic$probe() {
        return System.getenv("CYNERA_PICK_PROBE") != null;
    }

    @Inject(method = "canInteractWithBlock", at = @At("HEAD"), cancellable = true)
    private void mic$ghostAppearanceReach(BlockPos pos, double slop,
                                          CallbackInfoReturnable<Boolean> cir) {
        // records that this hook fires, per side
        SubLevelCrossingPick.noteReachHookLive(level().isClientSide());
        SubLevel hull = SubLevelCrossingPick.containingAcrossLevels(level(), Vec3.atCenterOf(pos));
        if (mic$probe() && Math.abs(pos.getX()) > 1_000_000) {
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] reach entry ({}): {} hull {}.",
                    level().isClientSide() ? "client" : "server", pos.toShortString(),
                    hull == null ? "UNRESOLVED" : hull.getLevel() == level() ? "same-level" : "cross-level");
        }
        if (hull == null) return;

        double range = blockInteractionRange() + slop;
        AABB block = new AABB(pos);
        Vec3 eye = getEyePosition();
        Pose3dc base = hull.logicalPose();

        // the wrong-side wall: past the door plane within the doorway, the click is refused
        if (SubLevelCrossingPick.wrongSideRefusal(level(), eye, hull, pos)) {
            if (mic$probe()) {
                ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] reach probe ({}): {} REFUSED - past the plane within the doorway.",
                        level().isClientSide() ? "client" : "server", pos.toShortString());
            }
            cir.setReturnValue(false);
            return;
        }

        // plot-frame distances are world distances divided by the hull's scale
        double plotRange = range / Math.max(1e-6, base.scale().x());

        for (SubLevelGhostCollision.PickGhost ghost : SubLevelGhostCollision.pickGhosts(hull, level())) {
            Vec3 probedEye = ghost.mapPose(base).transformPositionInverse(eye);
            if (block.distanceToSqr(probedEye) < plotRange * plotRange) {
                cir.setReturnValue(true);
                return;
            }
        }

        // honesty: on the client, a picked hit whose true distance is within reach passes
        if (level().isClientSide() && hull.getLevel() != null) {
            SubLevelCrossingPick.Picked picked = SubLevelCrossingPick.picked(hull.getLevel(), pos);
            if (picked != null && picked.honestDistance() <= range) {
                cir.setReturnValue(true);
            }
        }
    }
}
