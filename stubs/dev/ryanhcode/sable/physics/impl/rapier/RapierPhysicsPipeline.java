// Stand-in for Sable's RapierPhysicsPipeline (the physics sub-level mod is not rebuilt): the native
// simulation is not here; bodies keep their pose and velocities as plainly set (velocities on the body's handle).
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.List;

public class RapierPhysicsPipeline implements PhysicsPipeline {
    private final ServerLevel level;
    private final List<KinematicContraption> contraptions = new ArrayList<>();

    public RapierPhysicsPipeline(ServerLevel level) {
        this.level = level;
    }

    @Override
    public void add(KinematicContraption contraption) {
        contraptions.add(contraption);
    }

    @Override
    public void remove(KinematicContraption contraption) {
        contraptions.remove(contraption);
    }

    /**
     * Teleport here only writes the sub-level's logical pose and refreshes its bounds, while
     * Sable's Rapier pipeline also moves the body inside the native Rapier simulation, which this
     * stub does not hold.
     */
    @Override
    public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
        subLevel.updateBoundingBox();
    }

    @Override
    public void resetVelocity(ServerSubLevel subLevel) {
        RigidBodyHandle body = RigidBodyHandle.of(subLevel);
        body.addLinearAndAngularVelocity(body.getLinearVelocity(new Vector3d()).negate(),
                body.getAngularVelocity(new Vector3d()).negate());
    }

    @Override
    public void addLinearAndAngularVelocity(ServerSubLevel subLevel, Vector3dc linear, Vector3dc angular) {
        RigidBodyHandle.of(subLevel).addLinearAndAngularVelocity(linear, angular);
    }

    /** No native engine: no constraint is created. */
    @Override
    public PhysicsConstraintHandle addConstraint(PhysicsPipelineBody first, PhysicsPipelineBody second,
                                                 PhysicsConstraintConfiguration configuration) {
        return null;
    }
}
