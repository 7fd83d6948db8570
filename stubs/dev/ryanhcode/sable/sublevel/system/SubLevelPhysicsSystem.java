// Stand-in for Sable's SubLevelPhysicsSystem (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
// It holds each body's handle (with the body's own velocities); its step applies each sub-level's queued
// forces, moves each body by its velocities (no collision: the native engine is not here) and copies
// them into the sub-level's latest ones.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A server level's physics: its pipeline and the handles of its sub-levels' bodies. */
public class SubLevelPhysicsSystem {
    /** Seconds of one physics step (one game tick). */
    public static final double STEP_SECONDS = 0.05;
    /** How far below the feet the block an entity stands on is looked for. */
    private static final double FOOTING = 0.05;

    private final ServerLevel level;
    private final PhysicsPipeline pipeline;
    private final Map<ServerSubLevel, RigidBodyHandle> handles = new HashMap<>();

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

    /** The sub-level's body handle, made (at rest) on first use. */
    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return handles.computeIfAbsent(subLevel, RigidBodyHandle::new);
    }

    /**
     * One step: every sub-level's queued forces change its body's velocity, every body moves by
     * its linear and angular velocity, which the sub-level then holds as its latest ones, living
     * entities standing on a body move with it (and track it), then the post-physics tick event
     * is posted.
     */
    public void tick() {
        handles.keySet().removeIf(SubLevel::isRemoved);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            if (subLevel.isRemoved()) {
                continue;
            }
            Map<Entity, Vector3d> standing = standingOn(container, subLevel);
            RigidBodyHandle body = getPhysicsHandle(subLevel);
            subLevel.applyQueuedForces();
            Vector3d linear = body.getLinearVelocity(new Vector3d());
            Vector3d spin = body.getAngularVelocity(new Vector3d());
            subLevel.updateLastPose();
            subLevel.logicalPose().position().fma(STEP_SECONDS, linear);
            double angle = spin.length() * STEP_SECONDS;
            if (angle > 0.0) {
                Vector3d axis = new Vector3d(spin).normalize();
                subLevel.logicalPose().orientation().premul(new Quaterniond().rotateAxis(angle, axis)).normalize();
            }
            subLevel.updateBoundingBox();
            subLevel.latestLinearVelocity.set(linear);
            subLevel.latestAngularVelocity.set(spin);
            for (Map.Entry<Entity, Vector3d> entry : standing.entrySet()) {
                Vector3d feet = subLevel.logicalPose().transformPosition(new Vector3d(entry.getValue()));
                Entity entity = entry.getKey();
                entity.setPos(feet.x, feet.y + FOOTING, feet.z);
                entity.sable$setTrackingSubLevel(subLevel);
            }
        }
        NeoForge.EVENT_BUS.post(new ForgeSablePostPhysicsTickEvent(this));
    }

    /** Living entities outside the plot grid whose feet rest on a block of the body: their plot-local footing. */
    private Map<Entity, Vector3d> standingOn(ServerSubLevelContainer container, ServerSubLevel subLevel) {
        Map<Entity, Vector3d> standing = new LinkedHashMap<>();
        if (subLevel.boundingBox() == null) {
            return standing;
        }
        var bounds = subLevel.boundingBox();
        AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ())
                .inflate(1.0);
        for (Entity entity : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (container.inBounds(entity.blockPosition())) {
                continue;
            }
            Vector3d footing = subLevel.logicalPose().transformPositionInverse(
                    new Vector3d(entity.getX(), entity.getY() - FOOTING, entity.getZ()));
            BlockPos below = BlockPos.containing(footing.x, footing.y, footing.z);
            if (subLevel.getPlot().contains(below.getX(), below.getZ()) && !level.getBlockState(below).isAir()) {
                standing.put(entity, footing);
            }
        }
        return standing;
    }
}
