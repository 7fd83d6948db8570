package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3d;

import qouteall.imm_ptl.core.mc_utils.ServerTaskList;

/**
 * Slot-collision heal of a live sub-level: when a sub-level is hidden from a viewer by a
 * same-slot vehicle in another dimension, it is moved in place to a plot slot that is free in
 * every dimension.
 */
public final class SubLevelViewCollisionHealer {

    /** Minimum ticks between heal attempts on one vehicle (30 s at 20 tps). */
    private static final long RETRY_COOLDOWN_TICKS = 600L;

    private static final Map<UUID, Long> LAST_ATTEMPT = new ConcurrentHashMap<>();

    private SubLevelViewCollisionHealer() {
    }

    /**
     * Called when a pick on {@code subLevel} was vetoed. Schedules an in-place relocation on
     * the next server task, rate-limited per vehicle.
     */
    public static void noteVetoed(ServerSubLevel subLevel) {
        if (subLevel.isRemoved() || !(subLevel.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // A vehicle with pick appearances is not relocated.
        if (SubLevelGhostCollision.hasPickAppearances(subLevel)) {
            return;
        }
        long now = level.getGameTime();
        Long last = LAST_ATTEMPT.get(subLevel.getUniqueId());
        if (last != null && now - last < RETRY_COOLDOWN_TICKS) {
            return;
        }
        LAST_ATTEMPT.put(subLevel.getUniqueId(), now);
        ServerTaskList.of(level.getServer()).addTask(() -> {
            relocateInPlace(subLevel);
            return true;
        });
    }

    /**
     * Relocates {@code subLevel} in place to a globally free slot: serializes it, shifts the
     * record, removes and reloads it, then restores its velocity, shifts contained entities
     * and re-adds its tracking players.
     */
    private static void relocateInPlace(ServerSubLevel subLevel) {
        try {
            if (subLevel.isRemoved() || !(subLevel.getLevel() instanceof ServerLevel level)) {
                return;
            }
            if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
                return;
            }
            SubLevelData data = SubLevelSerializer.toData(subLevel, List.of());
            CompoundTag plotTag = data.fullTag().getCompound("plot");
            int fromX = plotTag.getInt("plot_x");
            int fromZ = plotTag.getInt("plot_z");
            // Relocate only into a slot that is free in every dimension.
            SubLevelSlotRelocation.Slot slot =
                    SubLevelSlotRelocation.chooseGloballyFree(level.getServer(), plotTag);
            if (slot == null) {
                ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                        + "slot-collision heal of {} skipped: no plot slot is free in every dimension.",
                        subLevel.getUniqueId());
                return;
            }
            SubLevelSlotRelocation.apply(data.fullTag(), slot);
            SubLevelPhysicsSystem physics = container.physicsSystem();
            RigidBodyHandle body = physics.getPhysicsHandle(subLevel);
            Vector3d linearVelocity = body.getLinearVelocity(new Vector3d());
            Vector3d angularVelocity = body.getAngularVelocity(new Vector3d());

            List<Entity> contained =
                    new ArrayList<>(SubLevelCrossDimensionTransfer.collectContainedEntities(level, subLevel));
            Set<UUID> watchers = new HashSet<>(subLevel.getTrackingPlayers());

            container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
            ServerSubLevel healed = SubLevelSerializer.fullyLoad(level, data);
            if (healed == null) {
                ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                        + "slot-collision heal of {} failed to reload into slot ({}, {}) - the vehicle was "
                        + "removed and could not be recreated. Its data is intact in the world save.",
                        subLevel.getUniqueId(), slot.x(), slot.z());
                return;
            }
            physics.getPipeline().teleport(healed, healed.logicalPose().position(), healed.logicalPose().orientation());
            physics.getPipeline().resetVelocity(healed);
            physics.getPipeline().addLinearAndAngularVelocity(healed,
                    new Vector3d(linearVelocity), new Vector3d(angularVelocity));
            healed.latestLinearVelocity.set(linearVelocity);
            healed.latestAngularVelocity.set(angularVelocity);
            healed.updateLastPose();
            healed.updateBoundingBox();
            healed.forceUpdateGlobalBounds();

            // Shift contained entities (not passengers) along with the content.
            for (Entity entity : contained) {
                if (!entity.isPassenger()) {
                    entity.teleportTo(entity.getX() + slot.blockDeltaX(), entity.getY(),
                            entity.getZ() + slot.blockDeltaZ());
                }
            }
            // Re-add online viewers that the reloaded sub-level is not tracked by yet.
            for (UUID watcher : watchers) {
                if (level.getServer().getPlayerList().getPlayer(watcher) != null
                        && !healed.getTrackingPlayers().contains(watcher)) {
                    healed.getTrackingPlayers().add(watcher);
                }
            }
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] slot-collision heal: "
                            + "{} moved in place from plot slot ({}, {}) to globally free slot ({}, {}) - "
                            + "it was hidden from a viewer by a same-slot vehicle in another dimension.",
                    healed.getUniqueId(), fromX, fromZ, slot.x(), slot.z());
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "slot-collision heal of {} failed.", subLevel.getUniqueId(), t);
        }
    }
}
