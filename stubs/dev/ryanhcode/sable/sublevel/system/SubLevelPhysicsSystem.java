// Stand-in for Sable's SubLevelPhysicsSystem (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;

/** A server level's physics: its pipeline and the handles of its sub-levels' bodies. */
public class SubLevelPhysicsSystem {
    private final ServerLevel level;
    private final PhysicsPipeline pipeline;

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
        this.pipeline = new RapierPhysicsPipeline(level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return RigidBodyHandle.of(subLevel);
    }
}
