// Stand-in for Sable's Pose3d (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        scale.set(other.scale());
        rotationPoint.set(other.rotationPoint());
        return this;
    }

    /** Interpolates this pose towards {@code other} by {@code t}, in place. */
    public Pose3d lerp(Pose3dc other, double t) {
        return lerp(other, t, this);
    }
}
