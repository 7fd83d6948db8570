/*
 * Chooses which block a look ray really hits when sub-levels can be seen both at their real pose
 * and as ghost appearances carried through portals. refine wraps a finished clip: it drops a hit
 * lying behind a keep plane, re-clips the world and real poses when that happens, and clips every
 * ghost of each active hull, keeping the nearest candidate. clipAppearances does the same for
 * hulls alone. On the client the winner goes into the single PICKED slot with its game time, and
 * the lookup methods read it back so later reach checks use the distance the player saw.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class SubLevelCrossingPick {

    /**
     * Tolerance in blocks for keep-plane side tests and aperture edges, so hits lying on a plane
     * or at its rim are not dropped.
     */
    private static final double PLANE_EPSILON = 0.01;
    /**
     * Flips once, so the reach-hook message below is logged only the first time either side
     * reports it.
     */
    private static final AtomicBoolean REACH_HOOK_SEEN = new AtomicBoolean();

    public static void noteReachHookLive(boolean clientSide) {
        if (REACH_HOOK_SEEN.compareAndSet(false, true)) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                    + " ghost-reach hook is live - first canInteractWithBlock interception observed ({} side).",
                    clientSide ? "client" : "server");
        }
    }

    /**
     * True when the block sits behind a cross-dimension keep plane of a hull in the actor's own
     * level, inside its aperture, while the eye is not clearly on the kept side. Example with
     * plane point at the origin and keep (1,0,0): a block centre at x = -0.5 gives -0.5, below
     * -0.05; an eye at x = -2 gives -2, below 0.05, so the interaction is refused. A hull housed
     * in another level returns false.
     */
    public static boolean wrongSideRefusal(
            Level actorLevel, Vec3 eye, SubLevel hull, BlockPos plotPos) {
        if (hull == null || hull.getLevel() != actorLevel) {
            return false;
        }
        Pose3dc base = hull.logicalPose();
        // The side test runs in world space, so the plot block centre is first mapped through the
        // hull's logical pose.
        Vec3 worldCentre = base.transformPosition(Vec3.atCenterOf(plotPos));
        for (SubLevelGhostCollision.PickPlane plane : SubLevelGhostCollision.pickKeepPlanes(hull)) {
            if (!plane.crossDimension()) {
                continue;
            }
            double blockSide = (worldCentre.x - plane.point().x) * plane.keep().x
                    + (worldCentre.y - plane.point().y) * plane.keep().y
                    + (worldCentre.z - plane.point().z) * plane.keep().z;
            if (blockSide >= -0.05
                    || !plane.withinAperture(worldCentre, 0.05)) {
                continue;
            }
            double eyeSide = (eye.x - plane.point().x) * plane.keep().x
                    + (eye.y - plane.point().y) * plane.keep().y
                    + (eye.z - plane.point().z) * plane.keep().z;
            if (eyeSide < 0.05) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the hull from the plot block centre; on the client this also looks in other loaded
     * levels.
     */
    public static boolean wrongSideRefusal(Level actorLevel, Vec3 eye, BlockPos plotPos) {
        return wrongSideRefusal(actorLevel, eye,
                containingAcrossLevels(actorLevel, Vec3.atCenterOf(plotPos)), plotPos);
    }

    /**
     * Set while refine or clipAppearances runs on this thread, so any nested call made from their
     * own clips returns at once instead of refining again.
     */
    private static final ThreadLocal<Boolean> INSIDE = new ThreadLocal<>();

    /**
     * Last sub-level pick on the client, written by record and read without locking; a plain world
     * winner clears it, and server-side clips never touch it.
     */
    private static volatile Picked PICKED = null;

    /**
     * Read once when the class loads, from whether the CYNERA_PICK_PROBE environment variable
     * exists; it enables an info log for each hull pick.
     */
    private static final boolean PROBE = System.getenv("CYNERA_PICK_PROBE") != null;

    private SubLevelCrossingPick() {}

    /**
     * One possible hit: hit is the raw clip result, in plot coordinates for hulls; worldLocation
     * is where it appears; distance is measured from the original ray start; hull is null for a
     * plain world hit and ghost is null for the real pose.
     */
    public record Candidate(
            BlockHitResult hit,
            double distance,
            SubLevel hull,
            SubLevelGhostCollision.PickGhost ghost,
            Vec3 worldLocation) {}

    /**
     * Snapshot of a recorded pick; the hull is held weakly so the record does not keep a removed
     * sub-level reachable.
     */
    public record Picked(
            ResourceKey<Level> dimension,
            long blockPos,
            Vec3 plotLocation,
            Vec3 worldLocation,
            WeakReference<SubLevel> hull,
            SubLevelGhostCollision.PickGhost ghost,
            long gameTime,
            double honestDistance,
            boolean throughPortal,
            BlockHitResult hit) {}

    /**
     * Serves the last pick only for the same dimension within one game tick, so a pick from tick
     * 100 is still returned at tick 101 but not at 102.
     */
    public static Picked freshPicked(Level level) {
        Picked picked = PICKED;
        if (picked == null || level == null) {
            return null;
        }
        if (picked.dimension() != level.dimension()) {
            return null;
        }
        if (Math.abs(level.getGameTime() - picked.gameTime()) > 1L) {
            return null;
        }
        return picked;
    }

    /**
     * Returns original unchanged when re-entered, when no hull in reach has pick appearances, for
     * a ray shorter than 1e-6 blocks, or when the ray starts inside a plot.
     */
    public static BlockHitResult refine(Level level, Vec3 from, Vec3 to,
                                        ClipContext.Block blockMode, ClipContext.Fluid fluidMode,
                                        Entity entity, BlockHitResult original) {
        if (INSIDE.get() != null) {
            return original;
        }
        List<SubLevel> active = activeHulls(level);
        if (active.isEmpty()) {
            return original;
        }
        if (from.distanceToSqr(to) < 1.0e-12) {
            // Degenerate ray.
            return original;
        }
        if (Sable.HELPER.getContaining(level, from) != null) {
            // Ray starts inside a plot; keep the original result.
            return original;
        }
        // Cleared in finally so an exception inside the clips does not leave the thread marked.
        INSIDE.set(Boolean.TRUE);
        try {
            return refineInner(level, from, to, blockMode, fluidMode, entity, original, active);
        } finally {
            INSIDE.remove();
        }
    }

    private static BlockHitResult refineInner(Level level, Vec3 from, Vec3 to,
                                              ClipContext.Block blockMode, ClipContext.Fluid fluidMode,
                                              Entity entity, BlockHitResult original, List<SubLevel> active) {
        Candidate best = null;
        boolean discardedWrongSide = false;

        // A plot hit is judged at its world position under the hull's pose; one behind a keep
        // plane is discarded instead of becoming the best candidate.
        if (original != null && original.getType() != HitResult.Type.MISS) {
            SubLevel producing = Sable.HELPER.getContaining(level, original.getLocation());
            if (producing != null) {
                Pose3dc base = basePoseOf(level, producing);
                Vec3 worldLocation = base.transformPosition(original.getLocation());

                if (onKeptSide(producing, worldLocation)) {
                    best = new Candidate(original, from.distanceTo(worldLocation), producing, null, worldLocation);
                } else {
                    // Hit lies behind a keep plane; re-clip without it.
                    discardedWrongSide = true;
                }
            } else {
                // Plain world hit.
                best = new Candidate(original, from.distanceTo(original.getLocation()),
                        null, null, original.getLocation());
            }
        }

        // Because the discarded hit may have hidden anything behind it, the world is clipped again
        // and every real pose in this level is clipped, each trimmed to its keep planes.
        if (discardedWrongSide) {
            // Re-run the world clip and the real poses of all local sub-levels.
            BlockHitResult world = rawClip(level, from, to, blockMode, fluidMode, entity);
            if (world != null && world.getType() != HitResult.Type.MISS) {
                best = nearest(best, new Candidate(world, from.distanceTo(world.getLocation()),
                        null, null, world.getLocation()));
            }
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                for (SubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel.isRemoved() || subLevel.getLevel() != level) {
                        continue;
                    }
                    best = nearest(best, realClip(level, subLevel, from, to, blockMode, fluidMode, entity));
                }
            }
        }

        // Ghosts are clipped on every path, so a ghost nearer than the original or re-clipped hit
        // replaces it.
        for (SubLevel subLevel : active) {
            for (SubLevelGhostCollision.PickGhost ghost
                    : SubLevelGhostCollision.pickGhosts(subLevel, level)) {
                best = nearest(best, ghostClip(level, subLevel, ghost, from, to, blockMode, fluidMode, entity));
            }
        }

        // Returning a miss rather than original matters after a discard, so the rejected hit
        // cannot come back.
        if (best == null) {
            // Nothing hit at all.
            return miss(from, to);
        }

        record(level, best);
        // The probe names how the winner was reached: the real pose, a forward ghost with no back
        // hops, or a ghost with the given hop count.
        if (PROBE && best.hull() != null) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                            + " pick probe: {} hit {} via {} at honest distance {}.",
                    level.isClientSide() ? "client" : "server",
                    best.hit().getBlockPos().toShortString(),
                    best.ghost() == null ? "real pose"
                            : (best.ghost().backHops() == null
                                    ? "forward ghost"
                                    : best.ghost().backHops().size() + "-hop ghost"),
                    String.format(Locale.ROOT, "%.2f", best.distance()));
        }
        return best.hit();
    }

    /**
     * Same clip with no ray prefix, so the pick is not marked as through a portal.
     */
    public static Candidate clipAppearances(Level level, Vec3 from, Vec3 to,
                                            ClipContext.Block blockMode, ClipContext.Fluid fluidMode,
                                            Entity entity) {
        return clipAppearances(level, from, to, blockMode, fluidMode, entity, 0.0);
    }

    /**
     * recordedRayPrefix is ray length travelled before from; it is added to the recorded distance,
     * and a positive value marks the pick as throughPortal. Returns null when nothing is hit,
     * leaving the previous pick in place.
     */
    public static Candidate clipAppearances(Level level, Vec3 from, Vec3 to,
                                            ClipContext.Block blockMode, ClipContext.Fluid fluidMode,
                                            Entity entity, double recordedRayPrefix) {
        if (level == null || INSIDE.get() != null) {
            // No level, or called re-entrantly from our own clip.
            return null;
        }
        List<SubLevel> active = activeHulls(level);
        if (active.isEmpty()) {
            return null;
        }
        if (from.distanceToSqr(to) < 1.0e-12) {
            return null;
        }
        if (Sable.HELPER.getContaining(level, from) != null) {
            return null;
        }
        INSIDE.set(Boolean.TRUE);
        try {
            Candidate best = null;
            // Unlike refine, each active hull's real pose is clipped here too, though the world
            // itself is not; real clips still respect the keep planes.
            for (SubLevel subLevel : active) {
                best = nearest(best, realClip(level, subLevel, from, to, blockMode, fluidMode, entity));
                for (SubLevelGhostCollision.PickGhost ghost
                        : SubLevelGhostCollision.pickGhosts(subLevel, level)) {
                    best = nearest(best, ghostClip(level, subLevel, ghost, from, to,
                            blockMode, fluidMode, entity));
                }
            }
            if (best != null) {
                record(level, best, recordedRayPrefix);
            }
            return best;
        } finally {
            INSIDE.remove();
        }
    }

    /**
     * Squared reach distance for a block hit at plotLocation, or -1 when there is no pick or it
     * was at another point (squared tolerance 1e-9, about 3e-5 blocks). A portal pick gives its
     * honest distance squared instead of the straight eye distance to its world location.
     * Dimension and age are not checked here.
     */
    public static double pickedDistanceSqTo(Vec3 plotLocation, Vec3 eye) {
        Picked picked = PICKED;
        if (picked == null) {
            return -1.0;
        }
        if (picked.plotLocation().distanceToSqr(plotLocation) > 1.0e-9) {
            return -1.0;
        }

        return picked.throughPortal()
                ? picked.honestDistance() * picked.honestDistance()
                : picked.worldLocation().distanceToSqr(eye);
    }

    /**
     * Without a matching record, takes the shortest eye distance over the hull's real pose and
     * each pick ghost; with no hull, or nothing measured, it falls back to the plain distance to
     * the hit point.
     */
    public static double honestDistanceTo(Level level, Vec3 eye, BlockHitResult hit) {
        double recorded = pickedDistanceSqTo(hit.getLocation(), eye);
        if (recorded >= 0.0) {
            return Math.sqrt(recorded);
        }
        SubLevel hull = containingAcrossLevels(level, hit.getLocation());
        if (hull == null) {
            return eye.distanceTo(hit.getLocation());
        }
        Pose3dc base = basePoseOf(level, hull);
        // A hull housed in another level has no real copy here, so only its ghosts can be
        // measured.
        double best = hull.getLevel() == level
                ? eye.distanceTo(base.transformPosition(hit.getLocation()))
                : Double.MAX_VALUE;
        for (SubLevelGhostCollision.PickGhost ghost
                : SubLevelGhostCollision.pickGhosts(hull, level)) {
            Vec3 mapped = ghost.mapPose(base).transformPosition(hit.getLocation());
            best = Math.min(best, eye.distanceTo(mapped));
        }
        return best == Double.MAX_VALUE ? eye.distanceTo(hit.getLocation()) : best;
    }

    /**
     * Like freshPicked, but the recorded block must also match, compared as packed longs.
     */
    public static Picked picked(Level level, BlockPos pos) {
        Picked picked = PICKED;
        if (picked == null || level == null) {
            return null;
        }
        if (picked.dimension() != level.dimension()
                || picked.blockPos() != pos.asLong()) {
            return null;
        }
        if (Math.abs(level.getGameTime() - picked.gameTime()) > 1L) {
            return null;
        }
        return picked;
    }

    /**
     * Returns whichever on-screen copy of a plot block is nearest the camera: the real pose when
     * the hull lives in the viewer's level, or any peek ghost toward the viewer's dimension. Null
     * on the server, for unknown or removed hulls, or on any error.
     */
    public static Vec3 appearancePosition(Level viewer, BlockPos plotPos) {
        if (viewer == null || !viewer.isClientSide()) {
            // Only meaningful on the client, where a camera exists.
            return null;
        }
        try {
            Vec3 centre = Vec3.atCenterOf(plotPos);
            SubLevel hull = containingAcrossLevels(viewer, centre);
            if (hull == null || hull.isRemoved()) {
                return null;
            }
            Pose3dc base = basePoseOf(viewer, hull);

            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();

            Vec3 best = hull.getLevel() == viewer ? base.transformPosition(centre) : null;
            double bestDistanceSq = best == null ? Double.MAX_VALUE : best.distanceToSqr(camera);
            for (SubLevelGhostCollision.PickGhost ghost
                    : SubLevelGhostCollision.peekGhosts(hull, viewer.dimension())) {
                Vec3 mapped = ghost.mapPose(base).transformPosition(centre);
                double distanceSq = mapped.distanceToSqr(camera);
                if (distanceSq < bestDistanceSq) {
                    bestDistanceSq = distanceSq;
                    best = mapped;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Collects live hulls that have pick appearances for level; on the client with home container
     * sync on, hulls housed in nearby loaded levels count too. A sub-level is taken only from its
     * own housing level's container. The list is allocated lazily, and the shared empty list is
     * returned when none qualify.
     */
    private static List<SubLevel> activeHulls(Level level) {
        if (level == null) {
            return List.of();
        }
        List<SubLevel> active = null;
        List<Level> levels = level.isClientSide() && SubLevelHomeContainerSync.enabled()
                ? SubLevelClientDimensions.loadedLevelsAround(level)
                : List.of(level);
        for (Level housing : levels) {
            SubLevelContainer container = SubLevelContainer.getContainer(housing);
            if (container == null) {
                continue;
            }
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel.isRemoved() || subLevel.getLevel() != housing) {
                    continue;
                }

                if (!SubLevelGhostCollision.hasPickAppearances(subLevel, level)) {
                    continue;
                }
                if (active == null) {
                    active = new ArrayList<>(2);
                }
                active.add(subLevel);
            }
        }
        return active == null ? List.of() : active;
    }

    /**
     * Looks first in level itself, then on the client with sync on in the other loaded levels
     * around it, returning the first hull that owns the location.
     */
    public static SubLevel containingAcrossLevels(Level level, Vec3 location) {
        if (level == null) {
            return null;
        }
        SubLevel own = Sable.HELPER.getContaining(level, location);
        if (own != null) {
            return own;
        }

        // On the client, the plot may belong to a sub-level housed in another loaded dimension.
        if (!level.isClientSide() || !SubLevelHomeContainerSync.enabled()) {
            return null;
        }
        for (Level other : SubLevelClientDimensions.loadedLevelsAround(level)) {
            if (other == level) {
                continue;
            }
            SubLevel housed = Sable.HELPER.getContaining(other, location);
            if (housed != null) {
                return housed;
            }
        }
        return null;
    }

    /**
     * Prefers the pose supplied through the level's Sable pose extension and falls back to the
     * logical pose when that is absent, null or throws.
     */
    private static Pose3dc basePoseOf(Level level, SubLevel subLevel) {
        Level poseLevel = subLevel.getLevel() != null ? subLevel.getLevel() : level;
        if (poseLevel instanceof LevelPoseProviderExtension extension) {
            try {
                Pose3dc pose = extension.sable$getPose(subLevel);
                if (pose != null) {
                    return pose;
                }
            } catch (Throwable ignored) {
                // Fall back to the logical pose.
            }
        }
        return subLevel.logicalPose();
    }

    /**
     * A point is on the wrong side only when it is more than PLANE_EPSILON behind a plane and
     * inside that plane's aperture; points behind a plane but beside its opening stay valid.
     */
    private static boolean onKeptSide(SubLevel subLevel, Vec3 worldLocation) {
        for (SubLevelGhostCollision.PickPlane plane : SubLevelGhostCollision.pickKeepPlanes(subLevel)) {
            double side = (worldLocation.x - plane.point().x) * plane.keep().x
                    + (worldLocation.y - plane.point().y) * plane.keep().y
                    + (worldLocation.z - plane.point().z) * plane.keep().z;
            if (side < -PLANE_EPSILON && plane.withinAperture(worldLocation, PLANE_EPSILON)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clips one hull at its base pose after narrowing the ray fraction range to the kept side of
     * each keep plane the segment might cross; a segment wholly behind such a plane gives no
     * candidate.
     */
    private static Candidate realClip(Level level, SubLevel subLevel, Vec3 from, Vec3 to,
                                      ClipContext.Block blockMode, ClipContext.Fluid fluidMode,
                                      Entity entity) {
        // Trim the ray to the kept side of every plane whose aperture it passes through.
        double t0 = 0.0;
        double t1 = 1.0;
        for (SubLevelGhostCollision.PickPlane plane
                : SubLevelGhostCollision.pickKeepPlanes(subLevel)) {
            if (!segmentSweepsAperture(from, to, plane)) {
                continue;
            }
            double[] range = clampToHalfSpace(from, to, plane.point(), plane.keep(), t0, t1);
            if (range == null) {
                return null;
            }
            t0 = range[0];
            t1 = range[1];
        }
        return appearanceClip(level, subLevel, null, basePoseOf(level, subLevel),
                from, to, t0, t1, blockMode, fluidMode, entity);
    }

    /**
     * The two aperture axes are tested separately, so this can accept a segment that passes beside
     * the opening but never rejects one that crosses it.
     */
    private static boolean segmentSweepsAperture(Vec3 from, Vec3 to,
                                                 SubLevelGhostCollision.PickPlane plane) {
        return intervalMeets(from, to, plane.point(), plane.axisW(), plane.halfWidth())
                && intervalMeets(from, to, plane.point(), plane.axisH(), plane.halfHeight());
    }

    /**
     * Example: half 1 widens to 1.01; endpoints projecting to 1.5 and 3 have a minimum above 1.01
     * and miss, while 0.5 and 3 overlap.
     */
    private static boolean intervalMeets(Vec3 from, Vec3 to,
                                         Vec3 point, Vec3 axis, double half) {
        double a = (from.x - point.x) * axis.x + (from.y - point.y) * axis.y
                + (from.z - point.z) * axis.z;
        double b = (to.x - point.x) * axis.x + (to.y - point.y) * axis.y
                + (to.z - point.z) * axis.z;
        double reach = half + PLANE_EPSILON;
        return Math.min(a, b) <= reach && Math.max(a, b) >= -reach;
    }

    /**
     * A ghost applies only inside its reach bounds and on the forward side of its gate, so the ray
     * is narrowed by both before it is clipped through the ghost's mapped pose.
     */
    private static Candidate ghostClip(Level level, SubLevel subLevel,
                                       SubLevelGhostCollision.PickGhost ghost,
                                       Vec3 from, Vec3 to,
                                       ClipContext.Block blockMode, ClipContext.Fluid fluidMode,
                                       Entity entity) {
        double[] range = clampToBounds(from, to, ghost.reachBounds());
        if (range == null) {
            return null;
        }
        range = clampToHalfSpace(from, to, ghost.gatePoint(), ghost.gateDirection(),
                range[0], range[1]);
        if (range == null) {
            return null;
        }
        return appearanceClip(level, subLevel, ghost, ghost.mapPose(basePoseOf(level, subLevel)),
                from, to, range[0], range[1], blockMode, fluidMode, entity);
    }

    /**
     * The trimmed world segment is carried into plot space with the inverse pose, clipped there,
     * and the hit mapped back. Distance is taken from the full ray start, not the segment start,
     * so candidates from different trims compare fairly.
     */
    private static Candidate appearanceClip(Level level, SubLevel subLevel,
                                            SubLevelGhostCollision.PickGhost ghost, Pose3dc pose,
                                            Vec3 from, Vec3 to, double t0, double t1,
                                            ClipContext.Block blockMode, ClipContext.Fluid fluidMode,
                                            Entity entity) {
        Vec3 segmentFrom = from.lerp(to, t0);
        Vec3 segmentTo = from.lerp(to, t1);
        Vec3 plotFrom = pose.transformPositionInverse(segmentFrom);
        Vec3 plotTo = pose.transformPositionInverse(segmentTo);

        Level plotLevel = subLevel.getLevel() != null ? subLevel.getLevel() : level;

        // A segment whose plot-space start lies outside this hull's plot gives no candidate, even
        // if its end would enter it.
        if (Sable.HELPER.getContaining(plotLevel, plotFrom) != subLevel) {
            return null;
        }
        BlockHitResult hit = rawClip(plotLevel, plotFrom, plotTo, blockMode, fluidMode, entity);
        if (hit == null || hit.getType() == HitResult.Type.MISS) {
            return null;
        }
        Vec3 worldLocation = pose.transformPosition(hit.getLocation());
        return new Candidate(hit, from.distanceTo(worldLocation), subLevel, ghost, worldLocation);
    }

    /**
     * A null entity falls back to the empty collision context; every context built here is flagged
     * through Sable's extension not to project.
     */
    private static BlockHitResult rawClip(Level level, Vec3 from, Vec3 to,
                                          ClipContext.Block blockMode, ClipContext.Fluid fluidMode,
                                          Entity entity) {
        ClipContext context = entity != null
                ? new ClipContext(from, to, blockMode, fluidMode, entity)
                : new ClipContext(from, to, blockMode, fluidMode, CollisionContext.empty());

        ((ClipContextExtension) context).sable$setDoNotProject(true);
        return level.clip(context);
    }

    /**
     * Narrows [t0, t1] to where the signed distance along direction is at least -PLANE_EPSILON,
     * with t measured over the whole from-to segment. Example: d0 = -1.01 and d1 = 0.99 give
     * crossing (-0.01 + 1.01) / 2.0 = 0.5, so lo rises to 0.5; both ends behind returns null.
     */
    private static double[] clampToHalfSpace(Vec3 from, Vec3 to, Vec3 point, Vec3 direction,
                                             double t0, double t1) {
        double d0 = (from.x - point.x) * direction.x + (from.y - point.y) * direction.y
                + (from.z - point.z) * direction.z;
        double d1 = (to.x - point.x) * direction.x + (to.y - point.y) * direction.y
                + (to.z - point.z) * direction.z;
        double limit = -PLANE_EPSILON;

        double lo = t0;
        double hi = t1;
        if (d0 < limit && d1 < limit) {
            return null;
        }
        if (d0 < limit || d1 < limit) {
            double crossing = (limit - d0) / (d1 - d0);
            if (d0 < limit) {
                lo = Math.max(lo, crossing);
            } else {
                hi = Math.min(hi, crossing);
            }
        }
        return lo <= hi ? new double[]{lo, hi} : null;
    }

    /**
     * Slab test of the whole segment against the box. Example: x from 0 to 10 with bounds 2 to 4
     * enters at 0.2 and exits at 0.4; an axis with no movement must already lie inside the box or
     * the result is null.
     */
    private static double[] clampToBounds(Vec3 from, Vec3 to, AABB bounds) {
        double lo = 0.0;
        double hi = 1.0;

        double[] fromAxis = {from.x, from.y, from.z};
        double[] toAxis = {to.x, to.y, to.z};
        double[] minAxis = {bounds.minX, bounds.minY, bounds.minZ};
        double[] maxAxis = {bounds.maxX, bounds.maxY, bounds.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            double delta = toAxis[axis] - fromAxis[axis];
            if (Math.abs(delta) < 1.0e-12) {
                if (fromAxis[axis] < minAxis[axis] || fromAxis[axis] > maxAxis[axis]) {
                    return null;
                }
                continue;
            }
            double enter = (minAxis[axis] - fromAxis[axis]) / delta;
            double exit = (maxAxis[axis] - fromAxis[axis]) / delta;
            if (enter > exit) {
                double swap = enter;
                enter = exit;
                exit = swap;
            }
            lo = Math.max(lo, enter);
            hi = Math.min(hi, exit);
            if (lo > hi) {
                return null;
            }
        }
        return new double[]{lo, hi};
    }

    /**
     * On a tie the earlier candidate a is kept, so the original hit beats an equally distant
     * appearance.
     */
    private static Candidate nearest(Candidate a, Candidate b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.distance() < a.distance() ? b : a;
    }

    /**
     * The miss sits at the ray end and faces back toward the start along the nearest axis
     * direction.
     */
    private static BlockHitResult miss(Vec3 from, Vec3 to) {
        Vec3 towards = from.subtract(to);
        return BlockHitResult.miss(to,
                net.minecraft.core.Direction.getNearest(towards.x, towards.y, towards.z),
                BlockPos.containing(to));
    }

    private static void record(Level level, Candidate best) {
        record(level, best, 0.0);
    }

    /**
     * Example: a prefix of 3.0 and clip distance 1.5 record honest distance 4.5 with throughPortal
     * true; a prefix of 0 records the clip distance alone.
     */
    private static void record(Level level, Candidate best, double rayPrefix) {
        if (!level.isClientSide()) {
            return;
        }
        if (best.hull() == null) {
            // A plain world hit clears the last sub-level pick.
            PICKED = null;
            return;
        }
        PICKED = new Picked(level.dimension(), best.hit().getBlockPos().asLong(),
                best.hit().getLocation(), best.worldLocation(),
                new WeakReference<>(best.hull()), best.ghost(),
                level.getGameTime(), rayPrefix + best.distance(),
                rayPrefix > 0.0, best.hit());
    }
}
