package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sounds attached to a sub-level take their position from the sub-level's {@code logicalPose()}. This
 * wraps that read so that, when the sub-level has portal ghosts, the sound plays at whichever appearance
 * is nearest to the listener: the stock pose or one of the ghost-mapped poses (via {@code mapPose}).
 *
 * For a sub-level housed in a level other than the one the client is in, only the ghost-mapped poses are
 * candidates; otherwise the stock pose competes with them. Any failure falls back to the stock pose and
 * is logged once.
 */
@Mixin(value = MovingSoundInstanceDelegate.class, remap = false)
public abstract class SableSoundAppearanceMixin {

    private static volatile boolean mic$warnedOnce;

    @WrapOperation(
            method = { "getX", "getY", "getZ" },
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/SubLevel;logicalPose()Ldev/ryanhcode/sable/companion/math/Pose3d;"))
    private Pose3d mic$nearestAppearancePose(final SubLevel subLevel, final Operation<Pose3d> original) {
        final Pose3d base = original.call(subLevel);
        try {
            final Minecraft client = Minecraft.getInstance();
            if (client.level == null) {
                return base;
            }
            // The sub-level lives in another level than the one the client is currently in.
            final boolean foreignHoused = subLevel.getLevel() != client.level;
            final List<SubLevelGhostCollision.PickGhost> ghosts = foreignHoused
                    ? SubLevelGhostCollision.peekGhosts(subLevel, client.level.dimension())
                    : SubLevelGhostCollision.peekGhosts(subLevel);
            if (ghosts.isEmpty()) {
                return base;
            }
            final Camera cam = client.gameRenderer.getMainCamera();
            if (cam == null) {
                return base;
            }
            final Vec3 listener = cam.getPosition();

            // Own-level sub-levels start from the stock pose; foreign-housed ones only consider ghost poses.
            Pose3d best = foreignHoused ? null : base;
            double bestDistanceSq = foreignHoused ? Double.MAX_VALUE : distanceSquaredTo(base, listener);
            for (final SubLevelGhostCollision.PickGhost ghost : ghosts) {
                final Pose3d mapped = ghost.mapPose(base);
                final double distanceSq = distanceSquaredTo(mapped, listener);
                if (distanceSq < bestDistanceSq) {
                    bestDistanceSq = distanceSq;
                    best = mapped;
                }
            }
            return best != null ? best : base;
        } catch (Throwable t) {
            if (!mic$warnedOnce) {
                mic$warnedOnce = true;
                ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sound appearance relocation failed; using the stock position from here on for this kind of failure.", t);
            }
            return base;
        }
    }

    // Squared distance; only ever compared against other squared distances.
    private static double distanceSquaredTo(final Pose3dc pose, final Vec3 listener) {
        final Vector3dc p = pose.position();
        final double dx = p.x() - listener.x;
        final double dy = p.y() - listener.y;
        final double dz = p.z() - listener.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
