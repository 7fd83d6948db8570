// Stand-in for Sable's ForceTotal (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.physics.force;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Sum of the local force and torque queued for one physics step. */
public class ForceTotal {
    private final Vector3d localForce = new Vector3d();
    private final Vector3d localTorque = new Vector3d();

    public Vector3dc getLocalForce() {
        return localForce;
    }

    public Vector3dc getLocalTorque() {
        return localTorque;
    }

    public void applyLinearAndAngularImpulse(Vector3dc force, Vector3dc torque) {
        localForce.add(force);
        localTorque.add(torque);
    }
}
