// Stand-in for Sable's RigidBodyHandle (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Access to a sub-level's body; velocities are the sub-level's latest ones. */
public class RigidBodyHandle {
    private final ServerSubLevel subLevel;

    public RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return new RigidBodyHandle(subLevel);
    }

    public boolean isValid() {
        return !subLevel.isRemoved();
    }

    /** Moves the body (and its sub-level's logical pose) to the given pose. */
    public void teleport(Vector3dc position, Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
        subLevel.updateBoundingBox();
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(subLevel.latestLinearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(subLevel.latestAngularVelocity);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        subLevel.latestLinearVelocity.add(linear);
        subLevel.latestAngularVelocity.add(angular);
    }

    /** Velocity change = impulse / mass (nothing for a massless body). */
    public void applyLinearImpulse(Vector3dc impulse) {
        double mass = subLevel.getMassTracker().getMass();
        if (mass > 0.0) {
            subLevel.latestLinearVelocity.add(new Vector3d(impulse).div(mass));
        }
    }
}
