// Stand-in for Sable's RigidBodyHandle (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
// The body keeps its own velocities; the physics step integrates them and copies them into the sub-level's latest ones.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Access to a sub-level's body and its own linear and angular velocity. */
public class RigidBodyHandle {
    private final ServerSubLevel subLevel;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** The body's handle, held by the physics system of the sub-level's level ({@code null} without one). */
    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        return container == null ? null : container.physicsSystem().getPhysicsHandle(subLevel);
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
        return dest.set(linearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angularVelocity);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        linearVelocity.add(linear);
        angularVelocity.add(angular);
    }

    /** Velocity change = impulse / mass (nothing for a massless body). */
    public void applyLinearImpulse(Vector3dc impulse) {
        double mass = subLevel.getMassTracker().getMass();
        if (mass > 0.0) {
            linearVelocity.add(new Vector3d(impulse).div(mass));
        }
    }
}
