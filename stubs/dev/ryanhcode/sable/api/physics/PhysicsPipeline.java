// Stand-in for Sable's PhysicsPipeline (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface PhysicsPipeline {
    void add(KinematicContraption contraption);

    void remove(KinematicContraption contraption);

    void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation);

    void resetVelocity(ServerSubLevel subLevel);

    void addLinearAndAngularVelocity(ServerSubLevel subLevel, Vector3dc linear, Vector3dc angular);

    PhysicsConstraintHandle addConstraint(PhysicsPipelineBody first, PhysicsPipelineBody second,
                                          PhysicsConstraintConfiguration configuration);
}
