// Stand-in for Sable's ServerSubLevel (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ServerSubLevel extends SubLevel {
    /** Velocities copied from the physics body after the last step. */
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final Set<UUID> trackingPlayers = new HashSet<>();
    private final Object2ObjectMap<ForceGroup, QueuedForceGroup> queuedForceGroups = new Object2ObjectOpenHashMap<>();
    private final MassTracker massTracker = new MassTracker();
    private final MassTracker selfMassTracker = new MassTracker();
    private String name;
    private CompoundTag userDataTag;

    public ServerSubLevel(ServerLevel level, UUID uniqueId, ServerLevelPlot plot, Pose3dc pose) {
        super(level, uniqueId, plot, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return (ServerLevelPlot) super.getPlot();
    }

    /** UUIDs of the players this sub-level is sent to. */
    public Set<UUID> getTrackingPlayers() {
        return trackingPlayers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CompoundTag getUserDataTag() {
        return userDataTag;
    }

    public void setUserDataTag(CompoundTag userDataTag) {
        this.userDataTag = userDataTag;
    }

    /** Mass of this body including what it carries. */
    public MassTracker getMassTracker() {
        return massTracker;
    }

    /** Mass of this body's own blocks. */
    public MassTracker getSelfMassTracker() {
        return selfMassTracker;
    }

    public Object2ObjectMap<ForceGroup, QueuedForceGroup> getQueuedForceGroups() {
        return queuedForceGroups;
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return queuedForceGroups.computeIfAbsent(group, g -> new QueuedForceGroup());
    }

    /**
     * Hands the queued forces to the body for one physics step and clears them: each group's local
     * force, turned by the pose into world space, changes the body's velocity by force / mass over
     * the step (nothing for a massless body). Torques are dropped: no inertia is kept here.
     */
    public void applyQueuedForces() {
        RigidBodyHandle body = RigidBodyHandle.of(this);
        if (body != null) {
            for (QueuedForceGroup group : queuedForceGroups.values()) {
                Vector3d force = logicalPose().orientation().transform(new Vector3d(group.getForceTotal().getLocalForce()));
                body.applyLinearImpulse(force.mul(SubLevelPhysicsSystem.STEP_SECONDS));
            }
        }
        queuedForceGroups.clear();
    }

    public void forceUpdateGlobalBounds() {
        updateBoundingBox();
    }
}
