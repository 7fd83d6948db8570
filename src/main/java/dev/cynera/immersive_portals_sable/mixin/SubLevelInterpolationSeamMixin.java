package dev.cynera.immersive_portals_sable.mixin;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Keeps sub-level snapshot interpolation from blending across a teleport-sized jump between two
 * poses: when the positions are further apart than the seam distance, the earlier pose is held.
 */
@Mixin(value = SubLevelSnapshotInterpolator.class, remap = false)
public abstract class SubLevelInterpolationSeamMixin {
    /** Squared distance (8 blocks) beyond which two poses are treated as a teleport seam. */
    @Unique
    private static final double SEAM_DISTANCE_SQ = 8.0 * 8.0;

    // Hold the earlier pose across any jump larger than the seam distance instead of blending.
    @Redirect(method = "getSampleAt",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/companion/math/Pose3dc;lerp(Ldev/ryanhcode/sable/companion/math/Pose3dc;DLdev/ryanhcode/sable/companion/math/Pose3d;)Ldev/ryanhcode/sable/companion/math/Pose3d;"))
    private Pose3d mic$holdAcrossTeleportSeam(Pose3dc before, Pose3dc after, double factor, Pose3d dest) {
        if (before.position().distanceSquared(after.position()) > SEAM_DISTANCE_SQ) {
            return dest.set(before); // no blend across the seam — hold the before pose
        }
        return before.lerp(after, factor, dest);
    }

    // The in-place lerp has the same shape, blending the receiver pose toward a target; across a
    // seam the receiver is returned unchanged.
    @Redirect(method = "getSampleAt",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/companion/math/Pose3d;lerp(Ldev/ryanhcode/sable/companion/math/Pose3dc;D)Ldev/ryanhcode/sable/companion/math/Pose3d;"))
    private Pose3d mic$holdAcrossTeleportSeamWhenExtrapolating(Pose3d dest, Pose3dc target, double factor) {
        if (dest.position().distanceSquared(target.position()) > SEAM_DISTANCE_SQ) {
            return dest; // hold the current pose rather than blend across the seam
        }
        return dest.lerp(target, factor);
    }
}
