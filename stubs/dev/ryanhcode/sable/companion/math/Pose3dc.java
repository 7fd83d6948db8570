// Stand-in for Sable's Pose3dc (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Read-only pose: world = position + orientation * (scale * (local - rotationPoint)). */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc scale();

    Vector3dc rotationPoint();

    /** Local (plot) to global, in place. */
    default Vector3d transformPosition(Vector3d local) {
        local.sub(rotationPoint()).mul(scale());
        orientation().transform(local);
        return local.add(position());
    }

    /** Global to local (plot), in place. */
    default Vector3d transformPositionInverse(Vector3d global) {
        global.sub(position());
        orientation().transformInverse(global);
        return global.div(scale()).add(rotationPoint());
    }

    default Vector3d transformNormal(Vector3d normal) {
        return orientation().transform(normal);
    }

    default Vector3d transformNormalInverse(Vector3d normal) {
        return orientation().transformInverse(normal);
    }

    default Vec3 transformPosition(Vec3 local) {
        return JOMLConversion.toMojang(transformPosition(JOMLConversion.toJOML(local)));
    }

    default Vec3 transformPositionInverse(Vec3 global) {
        return JOMLConversion.toMojang(transformPositionInverse(JOMLConversion.toJOML(global)));
    }

    default Vec3 transformNormal(Vec3 normal) {
        return JOMLConversion.toMojang(transformNormal(JOMLConversion.toJOML(normal)));
    }

    default Vec3 transformNormalInverse(Vec3 normal) {
        return JOMLConversion.toMojang(transformNormalInverse(JOMLConversion.toJOML(normal)));
    }

    /** Interpolates towards {@code other} by {@code t} into {@code dest}. */
    default Pose3d lerp(Pose3dc other, double t, Pose3d dest) {
        Vector3d position = new Vector3d(position()).lerp(other.position(), t);
        Vector3d scale = new Vector3d(scale()).lerp(other.scale(), t);
        Vector3d rotationPoint = new Vector3d(rotationPoint()).lerp(other.rotationPoint(), t);
        dest.orientation().set(orientation()).slerp(other.orientation(), t).normalize();
        dest.position().set(position);
        dest.scale().set(scale);
        dest.rotationPoint().set(rotationPoint);
        return dest;
    }
}
