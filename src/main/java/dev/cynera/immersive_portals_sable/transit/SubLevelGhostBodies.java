package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Turns {@link SubLevelGhostCollision}'s ghost picks into physics objects: one kinematic body per
 * pick, installed in the physics pipeline of the pick's image dimension, so other vehicles collide
 * with the emerged half of a crossing vehicle.
 *
 * <p>A body follows the host hull's pose, interpolated between its last and logical pose and
 * mapped through the pick, reads blocks from the host's plot and shares the host's mass tracker.</p>
 */
public final class SubLevelGhostBodies {

    /** Margin around the real hull's bounds within which a same-dimension ghost is not installed. */
    private static final double SELF_OVERLAP_MARGIN = 1.0;

    /** When {@code CYNERA_CROSSDIM_MIRRORS_OFF} is set, no bodies are installed in other dimensions. */
    private static final boolean CROSS_DIM_MIRRORS_OFF =
            System.getenv("CYNERA_CROSSDIM_MIRRORS_OFF") != null;

    /** host hull → its current ghost bodies. */
    private static final Map<UUID, List<GhostBody>> BODIES = new HashMap<>();

    /**
     * Number of ghost bodies currently installed for a hull, optionally only those in one
     * dimension.
     */
    public static int debugMirrorCount(java.util.UUID hullId, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        List<GhostBody> bodies = BODIES.get(hullId);
        if (bodies == null) { return 0; }
        int count = 0;
        for (GhostBody body : bodies) {
            if (dimension != null && body.level.dimension() != dimension) { continue; }
            count++;
        }
        return count;
    }

    private SubLevelGhostBodies() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SubLevelGhostBodies::onServerTick);
        // Drop all bodies when the server stops.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent event) ->
                BODIES.clear());
        ImmersivePortalsSablePatch.EVENTS.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] ghost physics bodies enabled - vehicles collide with the emerged half of a crossing vehicle.");
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        try {
            reconcile(event.getServer());
        } catch (Exception e) {
            ImmersivePortalsSablePatch.LOGGER.error(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] ghost body reconcile failed.", e);
        }
    }

    private static void reconcile(net.minecraft.server.MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) { continue; }
            for (ServerSubLevel hull : container.getAllSubLevels()) {
                reconcileHull(level, hull);
            }
        }
        // Retire bodies whose host hull is removed or no longer has a level.
        java.util.Iterator<Map.Entry<UUID, List<GhostBody>>> hulls = BODIES.entrySet().iterator();
        while (hulls.hasNext()) {
            List<GhostBody> bodies = hulls.next().getValue();
            bodies.removeIf(body -> {
                if (!body.hull.isRemoved() && body.hull.getLevel() != null) { return false; }
                body.retire();
                return true;
            });
            if (bodies.isEmpty()) { hulls.remove(); }
        }
    }

    private static void reconcileHull(ServerLevel level, ServerSubLevel hull) {
        List<SubLevelGhostCollision.PickGhost> wanted = hull.isRemoved()
                ? List.of() : SubLevelGhostCollision.pickGhosts(hull);
        List<GhostBody> existing = BODIES.get(hull.getUniqueId());
        if (wanted.isEmpty()) {
            if (existing != null) {
                existing.forEach(GhostBody::retire);
                BODIES.remove(hull.getUniqueId());
            }
            return;
        }
        AABB realBounds = realBoundsOf(hull);
        List<GhostBody> kept = new java.util.ArrayList<>(wanted.size());
        List<GhostBody> spare = existing == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(existing);
        for (SubLevelGhostCollision.PickGhost recipe : wanted) {
            ServerLevel imageLevel = recipe.imageDim() != null && recipe.imageDim() != level.dimension()
                    ? level.getServer().getLevel(recipe.imageDim()) : level;
            if (imageLevel == null) { continue; }
            if (imageLevel == level) {
                // Same dimension: skip a ghost that reaches into the real hull's own bounds.
                if (realBounds != null && recipe.reachBounds().intersects(realBounds.inflate(SELF_OVERLAP_MARGIN))) { continue; }
            } else if (CROSS_DIM_MIRRORS_OFF) {
                continue;
            } else if (SubLevelContainer.getContainer(imageLevel) instanceof ServerSubLevelContainer imageContainer
                    && imageContainer.getSubLevel(hull.getUniqueId()) != null) {
                // The real hull already exists in the image dimension and collides as itself.
                continue;
            }
            GhostBody body = null;
            for (GhostBody spareBody : spare) {
                if (spareBody.level == imageLevel && spareBody.hull == hull && spareBody.matches(recipe)) {
                    body = spareBody;
                    break;
                }
            }
            if (body != null) {
                spare.remove(body);
                body.recipe = recipe; // keep the installed body, take the fresh recipe
                kept.add(body);
            } else {
                GhostBody fresh = new GhostBody(imageLevel, hull, recipe);
                if (fresh.install()) { kept.add(fresh); }
            }
        }
        spare.forEach(GhostBody::retire);
        if (kept.isEmpty()) {
            BODIES.remove(hull.getUniqueId());
        } else {
            BODIES.put(hull.getUniqueId(), kept);
        }
    }

    /** @return the host's world bounding box, or {@code null} when it has none. */
    private static AABB realBoundsOf(ServerSubLevel hull) {
        BoundingBox3dc bounds = hull.boundingBox();
        if (bounds == null) { return null; }
        return new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ());
    }

    /**
     * One installed ghost body: a kinematic contraption following the host's pose mapped through
     * its recipe. The mass tracker is shared with the host.
     */
    private static final class GhostBody implements KinematicContraption {
        final ServerLevel level;
        final ServerSubLevel hull;
        volatile SubLevelGhostCollision.PickGhost recipe;
        private boolean installed;
        private boolean valid = true;

        GhostBody(ServerLevel level, ServerSubLevel hull, SubLevelGhostCollision.PickGhost recipe) {
            this.level = level;
            this.hull = hull;
            this.recipe = recipe;
        }

        /** Reconcile identity: same gate geometry. */
        boolean matches(SubLevelGhostCollision.PickGhost other) {
            return recipe.gatePoint().distanceToSqr(other.gatePoint()) < 0.01
                    && recipe.gateDirection().dot(other.gateDirection()) > 0.999;
        }

        boolean install() {
            try {
                if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer serverContainer)) {
                    return false;
                }
                serverContainer.physicsSystem().getPipeline().add(this);
                installed = true;
                ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] ghost body installed for sub-level {}"
                                + " in {} at plane ({}, {}, {}) gate ({}, {}, {}) (emerged half is now solid to other vehicles).",
                        hull.getUniqueId(), level.dimension().location(),
                        String.format(java.util.Locale.ROOT, "%.1f", recipe.gatePoint().x),
                        String.format(java.util.Locale.ROOT, "%.1f", recipe.gatePoint().y),
                        String.format(java.util.Locale.ROOT, "%.1f", recipe.gatePoint().z),
                        String.format(java.util.Locale.ROOT, "%.2f", recipe.gateDirection().x),
                        String.format(java.util.Locale.ROOT, "%.2f", recipe.gateDirection().y),
                        String.format(java.util.Locale.ROOT, "%.2f", recipe.gateDirection().z));
                return true;
            } catch (Exception e) {
                ImmersivePortalsSablePatch.LOGGER.warn(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] could not install a ghost body for sub-level {}.",
                        hull.getUniqueId(), e);
                valid = false;
                return false;
            }
        }

        void retire() {
            valid = false;
            if (!installed) { return; }
            installed = false;
            try {
                if (SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer serverContainer) {
                    serverContainer.physicsSystem().getPipeline().remove(this);
                }
            } catch (Exception e) {
                ImmersivePortalsSablePatch.LOGGER.warn(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] could not remove a ghost body of sub-level {}.",
                        hull.getUniqueId(), e);
            }
        }

        /** The host's pose interpolated at {@code alpha}, mapped through the recipe. */
        private Pose3d ghostPoseAt(double alpha) {
            Pose3dc last = hull.lastPose();
            Pose3dc current = hull.logicalPose();
            Pose3d hostPose = new Pose3d(current);
            hostPose.position().set(new Vector3d(last.position()).lerp(current.position(), alpha));
            hostPose.orientation().set(new Quaterniond(last.orientation())
                    .slerp(current.orientation(), alpha).normalize());
            return recipe.mapPose(hostPose);
        }

        // --- KinematicContraption ---

        @Override public void sable$getLocalBounds(dev.ryanhcode.sable.companion.math.BoundingBox3i bounds) {
            dev.ryanhcode.sable.companion.math.BoundingBox3ic plot = hull.getPlot().getBoundingBox();
            if (plot != null) { bounds.set(plot); }
        }
        /** Blocks are read from the host's own level, falling back to the image level. */
        @Override public net.minecraft.world.level.BlockGetter sable$blockGetter() {
            net.minecraft.world.level.BlockGetter home = hull.getLevel();
            return home != null ? home : level;
        }
        @Override public dev.ryanhcode.sable.api.physics.mass.MassTracker sable$getMassTracker() { return hull.getSelfMassTracker(); }
        @Override public org.joml.Vector3dc sable$getPosition(double alpha) {
            return ghostPoseAt(alpha).position();
        }
        @Override public org.joml.Quaterniond sable$getOrientation(double alpha) {
            return new org.joml.Quaterniond(ghostPoseAt(alpha).orientation());
        }
        @Override public java.util.Map<net.minecraft.core.BlockPos, dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider.LiftProviderContext> sable$liftProviders() { return java.util.Map.of(); }
        @Override public dev.ryanhcode.sable.physics.floating_block.FloatingClusterContainer sable$getFloatingClusterContainer() { return null; }
        @Override public boolean sable$shouldCollide() { return true; }
        @Override public boolean sable$isValid() { return valid && !hull.isRemoved(); }
    }
}
