/*
 * Builds clip-plane equations around Immersive Portals portals and uploads them to a shader
 * uniform in a Sable pose's frame. Each equation is {nx, ny, nz, c} relative to the camera. The
 * plane is pushed slightly along its normal by a distance that grows with camera distance.
 */
package dev.cynera.immersive_portals_sable.render;

import com.mojang.blaze3d.shaders.Uniform;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import qouteall.imm_ptl.core.portal.Portal;

public final class SubLevelClipPlane {
    private static final double SHRINK = 0.005;

    // Plane offset grows with the squared camera distance, clamped to [SHRINK, 0.5].
    private static double shrinkFor(Vec3 origin, double camX, double camY, double camZ) {
        double dx = origin.x - camX;
        double dy = origin.y - camY;
        double dz = origin.z - camZ;
        double dist2 = dx * dx + dy * dy + dz * dz;
        // At 10 blocks, dist2 is 100, giving 0.001, which is raised to 0.005. At 100 blocks the
        // offset is 0.1, and the 0.5 cap is reached near 224 blocks.
        return Math.min(0.5, Math.max(SHRINK, dist2 * 1.0e-5));
    }

    private SubLevelClipPlane() {}

    public static double[] equationKeeping(Portal portal, Vec3 keepDirection, double camX, double camY, double camZ) {
        return equationKeeping(portal.getOriginPos(), keepDirection, camX, camY, camZ);
    }

    /**
     * The plane passes through planePoint shifted along keepDirection, with c = -n·(point - eye).
     * So n·p + c is positive for camera-relative points p on the keepDirection side. keepDirection
     * is not normalized, so the shift scales with its length.
     */
    public static double[] equationKeeping(Vec3 planePoint, Vec3 keepDirection, double camX, double camY, double camZ) {
        Vec3 eye = new Vec3(camX, camY, camZ);
        Vec3 worldPoint = planePoint.add(keepDirection.scale(shrinkFor(planePoint, camX, camY, camZ)));
        Vec3 relativePoint = worldPoint.subtract(eye);
        double c = keepDirection.scale(-1.0).dot(relativePoint);
        return new double[] { keepDirection.x, keepDirection.y, keepDirection.z, c };
    }

    public static double[] sourceEquation(Portal portal, Pose3dc renderPose, double camX, double camY, double camZ) {
        Vec3 origin = portal.getOriginPos();
        Vec3 n = portal.getNormal();
        // side is the camera's signed offset along the normal; flipping n when it is negative
        // keeps the half-space that contains the camera.
        double side = n.x * (camX - origin.x) + n.y * (camY - origin.y) + n.z * (camZ - origin.z);
        if (side < 0.0) {
            n = n.scale(-1.0);
        }
        Vec3 eye = new Vec3(camX, camY, camZ);
        Vec3 worldPoint = origin.add(n.scale(shrinkFor(origin, camX, camY, camZ)));
        Vec3 relativePoint = worldPoint.subtract(eye);
        double c = n.scale(-1.0).dot(relativePoint);
        return new double[] { n.x, n.y, n.z, c };
    }

    public static void upload(Uniform uniform, double[] equation, Pose3dc renderPose) {
        // The normal is rotated into the pose's local frame with the inverse orientation and
        // scaled per axis by the pose scale. The constant term is sent unchanged, narrowed to
        // float.
        Vector3d eq = renderPose.orientation().transformInverse(new Vector3d(equation[0], equation[1], equation[2]));
        eq.mul(renderPose.scale().x(), renderPose.scale().y(), renderPose.scale().z());
        uniform.set((float) eq.x, (float) eq.y, (float) eq.z, (float) equation[3]);
        uniform.upload();
    }
}
