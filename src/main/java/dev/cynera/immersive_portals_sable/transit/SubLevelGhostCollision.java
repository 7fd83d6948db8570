/*
 * Works out, at most once per game tick for each sub-level, which portals that moving hull
 * straddles, and caches the result in a weak map keyed by the sub-level. Each scan produces three
 * things. Ghost images are the hull's poses carried through a portal or a chain of back hops, each
 * with a gate plane and a reach box. Straddled planes are cuts on the hull's real side, each with
 * a keep direction. Approach doorways are portals the hull is near but has not entered. Collision
 * queries use augmentIntersecting to add ghost hulls and to drop real hulls that an entity has
 * already passed beyond, while plotGateFor and realGatesFor turn the same geometry into PlotGate
 * objects that decide, block by block, what is solid. The pick, peek and describe methods expose
 * the cached scan; the peek methods never rescan and ignore entries older than two ticks.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class SubLevelGhostCollision {
    /**
     * Grows each ghost's reach box by two blocks on every side, so selectGhost still sees entity
     * boxes that sit just outside the mapped hull corners.
     */
    private static final double GHOST_BOUNDS_MARGIN = 2.0;
    private static final double SEAM_MARGIN = 0.5;
    /**
     * Grows the posed hull bounds by one block before portals are searched, so a portal touching
     * the hull's surface is still a candidate.
     */
    private static final double CANDIDATE_MARGIN = 1.0;
    /**
     * Largest gap, in blocks, between the hull and a portal plane for that portal to count as an
     * approach doorway in approachDoorwayOf.
     */
    private static final double APPROACH_RANGE = 3.0;
    /**
     * Passed to the portal entity search together with the inflated hull box.
     */
    private static final double MAX_PORTAL_RADIUS = 32.0;
    /**
     * If the inflated posed bounds exceed this span on any axis, the scan is skipped and an empty
     * result is cached for the tick instead.
     */
    private static final double MAX_SANE_HULL_SPAN = 512.0;
    /**
     * Game time of the last oversize warning; Long.MIN_VALUE means none has been logged yet, and
     * otherwise at most one warning is logged per 100 ticks.
     */
    private static volatile long lastOversizeWarnTime = Long.MIN_VALUE;
    /**
     * Weak keys let a sub-level's entry go once nothing else references the sub-level; the
     * synchronized wrapper guards each individual get and put, and each entry carries the tick it
     * was scanned on for freshness checks.
     */
    private static final Map<SubLevel, SubLevelGhostCollision.CachedScan> CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Client and server keep separate latches, so straddles remembered on one side never answer a
     * query on the other; scanStraddledPortals chooses between them with level.isClientSide().
     */
    private static final SubLevelStraddleLatch CLIENT_LATCH = new SubLevelStraddleLatch();
    private static final SubLevelStraddleLatch SERVER_LATCH = new SubLevelStraddleLatch();

    private SubLevelGhostCollision() {
    }

    /**
     * Forgets every remembered straddle on one side only; the next scan on that side must
     * rediscover straddles from live portal geometry or from recorded anchors.
     */
    public static void clearLatches(boolean clientSide) {
        (clientSide ? CLIENT_LATCH : SERVER_LATCH).clear();
    }

    /**
     * Returns found itself when no ghost hull reaches the query box and no found hull is
     * suppressed, so the common case allocates nothing. Otherwise it returns a new list: found
     * without its suppressed hulls, followed by every hull whose ghost image lies in this level's
     * dimension and reaches the box.
     */
    public static Iterable<SubLevel> augmentIntersecting(Iterable<SubLevel> found, Level level, BoundingBox3dc query, Entity entity) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return found;
        } else {
            List<SubLevel> extra = null;
            // The Sable query box is copied into a Minecraft AABB because selectGhost and the
            // aperture tests work on AABB.
            AABB queryBox = new AABB(query.minX(), query.minY(), query.minZ(), query.maxX(), query.maxY(), query.maxZ());

            for (SubLevel subLevel : container.getAllSubLevels()) {
                // The getLevel check skips hulls whose container holds them but which report a
                // different level; the dimension passed to selectGhost is the query's own
                // dimension.
                if (!subLevel.isRemoved() && subLevel.getLevel() == level && selectGhost(subLevel, queryBox, level.dimension()) != null) {
                    if (extra == null) {
                        extra = new ArrayList<>(2);
                    }

                    extra.add(subLevel);
                }
            }

            // When home container sync is on, hulls that physically live in other loaded levels
            // can project ghost images into this dimension, so their containers are searched as
            // well, still filtered to the query's dimension.
            if (SubLevelHomeContainerSync.enabled()) {
                for (Level other : SubLevelClientDimensions.loadedLevelsAround(level)) {
                    if (other == level) {
                        continue;
                    }

                    SubLevelContainer otherContainer = SubLevelContainer.getContainer(other);
                    if (otherContainer == null) {
                        continue;
                    }

                    for (SubLevel subLevel : otherContainer.getAllSubLevels()) {
                        if (!subLevel.isRemoved() && subLevel.getLevel() == other && selectGhost(subLevel, queryBox, level.dimension()) != null) {
                            if (extra == null) {
                                extra = new ArrayList<>(2);
                            }

                            extra.add(subLevel);
                        }
                    }
                }
            }

            // This first pass only decides whether any hull is suppressed; the filtering is
            // repeated below only when the answer, or an extra ghost, forces a new list.
            boolean anySuppressed = false;

            for (SubLevel subLevel : found) {
                if (suppressesRealCollision(subLevel, queryBox, entity)) {
                    anySuppressed = true;
                    break;
                }
            }

            if (extra == null && !anySuppressed) {
                return found;
            } else {
                List<SubLevel> combined = new ArrayList<>();

                for (SubLevel subLevel : found) {
                    if (!suppressesRealCollision(subLevel, queryBox, entity)) {
                        combined.add(subLevel);
                    }
                }

                if (extra != null) {
                    combined.addAll(extra);
                }

                return combined;
            }
        }
    }

    /**
     * A real hull stops colliding with an entity when, for any one straddled plane, the entity
     * box's furthest corner along keep lies more than half a block behind the plane. For example,
     * with keep (1,0,0), a plane at x=10 and a box whose maxX is 9.2, support is -0.8 and the hull
     * is suppressed; with maxX 9.6, support is -0.4 and it stays real. Riders of the hull are
     * never suppressed, and nothing is suppressed while any straddled portal lacks a keep
     * direction.
     */
    private static boolean suppressesRealCollision(SubLevel subLevel, AABB entityBounds, Entity entity) {
        if (ridesThisHull(subLevel, entity)) {
            return false;
        } else {
            SubLevelGhostCollision.CachedScan scan = scanOf(subLevel);
            if (!scan.suppressionUsable()) {
                return false;
            } else if (scan.straddledPlanes().isEmpty()) {
                return false;
            } else {
                for (SubLevelGhostCollision.StraddledPlane plane : scan.straddledPlanes()) {
                    Vec3 keep = plane.keep();
                    // Each coordinate takes the box face lying furthest along keep, so support is
                    // the largest signed distance of any box corner from the plane.
                    double sx = keep.x >= 0.0 ? entityBounds.maxX : entityBounds.minX;
                    double sy = keep.y >= 0.0 ? entityBounds.maxY : entityBounds.minY;
                    double sz = keep.z >= 0.0 ? entityBounds.maxZ : entityBounds.minZ;
                    double support = (sx - plane.point().x) * keep.x + (sy - plane.point().y) * keep.y + (sz - plane.point().z) * keep.z;
                    // The entity must sit entirely behind the kept side, and (with real side arms) inside the aperture.
                    if (support >= -0.5 || CyneRaConfig.sideArmsStayReal() && !centreWithinAperture(entityBounds, plane.point(), plane.axisW(), plane.axisH(), Math.max(0.0, plane.halfWidth() - 0.35), Math.max(0.0, plane.halfHeight() - 0.35))) {
                        continue;
                    }

                    return true;
                }

                return false;
            }
        }
    }

    /**
     * Returns the pose of the ghost image that the box reaches furthest into, or null when no
     * ghost qualifies; without a query level, the sub-level's own dimension is used.
     */
    public static Pose3d ghostLogicalPose(SubLevel subLevel, AABB entityBounds) {
        return ghostLogicalPose(subLevel, entityBounds, null);
    }

    /**
     * With a query level given, only ghost images in that level's dimension are considered.
     */
    public static Pose3d ghostLogicalPose(SubLevel subLevel, AABB entityBounds, Level queryLevel) {
        SubLevelGhostCollision.GhostPortal ghost = selectGhost(subLevel, entityBounds, queryDim(subLevel, queryLevel));
        return ghost != null ? ghost.ghostLogicalPose : null;
    }

    /**
     * Same selection as ghostLogicalPose, but returns the ghost's previous-tick pose for
     * interpolation.
     */
    public static Pose3dc ghostLastPose(SubLevel subLevel, AABB entityBounds) {
        return ghostLastPose(subLevel, entityBounds, null);
    }

    public static Pose3dc ghostLastPose(SubLevel subLevel, AABB entityBounds, Level queryLevel) {
        SubLevelGhostCollision.GhostPortal ghost = selectGhost(subLevel, entityBounds, queryDim(subLevel, queryLevel));
        return ghost != null ? ghost.ghostLastPose : null;
    }

    /**
     * Returns null only when the sub-level has no level and no query level is given; selectGhost
     * then skips its dimension filter.
     */
    private static ResourceKey<Level> queryDim(SubLevel subLevel, Level queryLevel) {
        if (queryLevel != null) {
            return queryLevel.dimension();
        } else {
            Level own = subLevel.getLevel();
            return own == null ? null : own.dimension();
        }
    }

    /**
     * Gate for the ghost that the box reaches furthest into, expressed in the sub-level's plot
     * coordinates, or null when no ghost qualifies or the plot has no bounds.
     */
    public static SubLevelGhostCollision.PlotGate plotGateFor(SubLevel subLevel, AABB entityBounds) {
        return plotGateFor(subLevel, entityBounds, null);
    }

    /**
     * The ghost's gate point and axes are pulled back through the inverse of the ghost's logical
     * pose, so they land in the same plot space as the hull's blocks. The plot box is widened by
     * one block on every side.
     */
    public static SubLevelGhostCollision.PlotGate plotGateFor(SubLevel subLevel, AABB entityBounds, Level queryLevel) {
        SubLevelGhostCollision.GhostPortal ghost = selectGhost(subLevel, entityBounds, queryDim(subLevel, queryLevel));
        if (ghost == null) {
            return null;
        } else {
            Pose3dc pose = ghost.ghostLogicalPose;
            Vec3 point = pose.transformPositionInverse(ghost.destAnchor);
            Vector3d normal = pose.orientation().transformInverse(new Vector3d(ghost.gateDirection.x, ghost.gateDirection.y, ghost.gateDirection.z));
            Vector3d wAxis = pose.orientation().transformInverse(new Vector3d(ghost.gateAxisW.x, ghost.gateAxisW.y, ghost.gateAxisW.z));
            Vector3d hAxis = pose.orientation().transformInverse(new Vector3d(ghost.gateAxisH.x, ghost.gateAxisH.y, ghost.gateAxisH.z));
            BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
            if (plot == null) {
                return null;
            } else {
                // Signed distance of the entity box's centre past the gate along the gate
                // direction; a positive value marks the entity as being on the emerged side.
                double centreSupport = ((entityBounds.minX + entityBounds.maxX) * 0.5 - ghost.destAnchor.x) * ghost.gateDirection.x + ((entityBounds.minY + entityBounds.maxY) * 0.5 - ghost.destAnchor.y) * ghost.gateDirection.y + ((entityBounds.minZ + entityBounds.maxZ) * 0.5 - ghost.destAnchor.z) * ghost.gateDirection.z;
                // Lengths are divided by the pose's x scale to convert world blocks into plot
                // blocks, with a floor of 1.0E-6 that keeps a zero scale from dividing by zero.
                // For example, a gate half width of 1.0 at scale 2 gives (1.0 + 0.5) / 2 = 0.75
                // plot blocks.
                double gateScale = Math.max(1.0E-6, pose.scale().x());
                // A ghost that is not laterally bounded gets a 1.0E9 half size, which makes every
                // block count as inside the aperture.
                double gateHalfW = ghost.lateralBounded() ? (ghost.gateHalfWidth + 0.5) / gateScale : 1.0E9;
                double gateHalfH = ghost.lateralBounded() ? (ghost.gateHalfHeight + 0.5) / gateScale : 1.0E9;
                return new SubLevelGhostCollision.PlotGate(plot.minX() - 1, plot.minY() - 1, plot.minZ() - 1, plot.maxX() + 1, plot.maxY() + 1, plot.maxZ() + 1, point, normal, wAxis, hAxis, gateHalfW, gateHalfH, true, centreSupport > 0.0, centreWithinAperture(entityBounds, ghost.destAnchor, ghost.gateAxisW, ghost.gateAxisH, (ghost.lateralBounded() ? ghost.gateHalfWidth : 1.0E9) + 0.5, (ghost.lateralBounded() ? ghost.gateHalfHeight : 1.0E9) + 0.5));
            }
        }
    }

    /**
     * One gate per straddled plane, built in the real hull's own pose with emergedOnly false.
     * Returns null for a hull the entity rides, while suppression is unusable, when nothing is
     * straddled, or when the plot has no bounds.
     */
    public static List<SubLevelGhostCollision.PlotGate> realGatesFor(SubLevel subLevel, Entity entity, AABB queryBounds) {
        if (entity != null && ridesThisHull(subLevel, entity)) {
            return null;
        } else {
            SubLevelGhostCollision.CachedScan scan = scanOf(subLevel);
            if (scan.suppressionUsable() && !scan.straddledPlanes().isEmpty()) {
                BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
                if (plot == null) {
                    return null;
                } else {
                    Pose3dc pose = subLevel.logicalPose();
                    List<SubLevelGhostCollision.PlotGate> gates = new ArrayList<>(scan.straddledPlanes().size());

                    for (SubLevelGhostCollision.StraddledPlane plane : scan.straddledPlanes()) {
                        Vec3 point = pose.transformPositionInverse(plane.point());
                        Vector3d keep = pose.orientation().transformInverse(new Vector3d(plane.keep().x, plane.keep().y, plane.keep().z));
                        Vector3d wAxis = pose.orientation().transformInverse(new Vector3d(plane.axisW().x, plane.axisW().y, plane.axisW().z));
                        Vector3d hAxis = pose.orientation().transformInverse(new Vector3d(plane.axisH().x, plane.axisH().y, plane.axisH().z));
                        // The entity's solid side is judged from the query box centre, measured
                        // along the plane's keep direction in world space.
                        double centreSupport = ((queryBounds.minX + queryBounds.maxX) * 0.5 - plane.point().x) * plane.keep().x + ((queryBounds.minY + queryBounds.maxY) * 0.5 - plane.point().y) * plane.keep().y + ((queryBounds.minZ + queryBounds.maxZ) * 0.5 - plane.point().z) * plane.keep().z;
                        double gateScale = Math.max(1.0E-6, pose.scale().x());
                        // Lateral limits apply only when side arms stay real, and unlike
                        // plotGateFor no half-block margin is added; otherwise the 1.0E9 half size
                        // leaves the whole plane open.
                        double gateHalfW = CyneRaConfig.sideArmsStayReal() ? plane.halfWidth() / gateScale : 1.0E9;
                        double gateHalfH = CyneRaConfig.sideArmsStayReal() ? plane.halfHeight() / gateScale : 1.0E9;
                        gates.add(new SubLevelGhostCollision.PlotGate(plot.minX() - 1, plot.minY() - 1, plot.minZ() - 1, plot.maxX() + 1, plot.maxY() + 1, plot.maxZ() + 1, point, keep, wAxis, hAxis, gateHalfW, gateHalfH, false, centreSupport > 0.0, centreWithinAperture(queryBounds, plane.point(), plane.axisW(), plane.axisH(), CyneRaConfig.sideArmsStayReal() ? plane.halfWidth() : 1.0E9, CyneRaConfig.sideArmsStayReal() ? plane.halfHeight() : 1.0E9)));
                    }

                    return gates;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Holds the entity being probed for the current thread. beginPoseProbe and endPoseProbe must
     * be paired on the same thread; remove() keeps the thread from holding on to the entity
     * afterwards.
     */
    private static final ThreadLocal<Entity> POSE_PROBE = new ThreadLocal<>();

    public static void beginPoseProbe(Entity entity) {
        POSE_PROBE.set(entity);
    }

    public static void endPoseProbe() {
        POSE_PROBE.remove();
    }

    public static Entity poseProbeEntity() {
        return POSE_PROBE.get();
    }

    /**
     * True only for a living entity that Sable tracks as standing on this sub-level; any throwable
     * from that lookup counts as not riding.
     */
    private static boolean ridesThisHull(SubLevel subLevel, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return false;
        } else {
            try {
                return Sable.HELPER.getTrackingSubLevel(living) == subLevel;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    // Picks the ghost image the box reaches furthest past its gate.
    private static SubLevelGhostCollision.GhostPortal selectGhost(SubLevel subLevel, AABB entityBounds, ResourceKey<Level> dimension) {
        // Ghost images in other dimensions, or whose reach box misses the entity box, are skipped
        // before any plane test.
        List<SubLevelGhostCollision.GhostPortal> ghosts = scanOf(subLevel).ghosts();
        if (ghosts.isEmpty()) {
            return null;
        } else {
            SubLevelGhostCollision.GhostPortal best = null;
            double bestSupport = -Double.MAX_VALUE;

            for (SubLevelGhostCollision.GhostPortal ghost : ghosts) {
                if (dimension != null && ghost.imageDim != dimension || !ghost.reachBounds.intersects(entityBounds)) {
                    continue;
                }

                double support = supportPastGate(entityBounds, ghost);
                // A ghost is accepted when the box reaches no more than half a block short of its
                // gate and, if laterally bounded, the box overlaps the aperture widened by half a
                // block; among accepted ghosts the strictly largest support wins, so on a tie the
                // first one stays.
                if (!(support < -0.5) && (!ghost.lateralBounded() || overlapsAperture(entityBounds, ghost.destAnchor, ghost.gateAxisW, ghost.gateAxisH, ghost.gateHalfWidth, ghost.gateHalfHeight, 0.5)) && support > bestSupport) {
                    bestSupport = support;
                    best = ghost;
                }
            }

            return best;
        }
    }

    /**
     * Picks the box corner lying furthest along the gate direction and returns its signed distance
     * from the destination anchor. For example, with gate (0,0,-1), anchor z=5 and box minZ 3.5,
     * the chosen z is 3.5 and the result is (3.5 - 5) * -1 = 1.5, meaning the box reaches 1.5 past
     * the gate.
     */
    private static double supportPastGate(AABB box, SubLevelGhostCollision.GhostPortal ghost) {
        Vec3 gate = ghost.gateDirection;
        double sx = gate.x >= 0.0 ? box.maxX : box.minX;
        double sy = gate.y >= 0.0 ? box.maxY : box.minY;
        double sz = gate.z >= 0.0 ? box.maxZ : box.minZ;
        return (sx - ghost.destAnchor.x) * gate.x + (sy - ghost.destAnchor.y) * gate.y + (sz - ghost.destAnchor.z) * gate.z;
    }

    // Rescans at most once per game tick per sub-level.
    private static SubLevelGhostCollision.CachedScan scanOf(SubLevel subLevel) {
        Level level = subLevel.getLevel();
        // A sub-level without a level gets the shared EMPTY scan, which is returned without being
        // cached.
        if (level == null) {
            return SubLevelGhostCollision.CachedScan.EMPTY;
        } else {
            long gameTime = level.getGameTime();
            SubLevelGhostCollision.CachedScan cached = CACHE.get(subLevel);
            // A cached entry is reused only when it was scanned on exactly the current game tick;
            // any other tick, earlier or later, triggers a rescan.
            if (cached != null && cached.gameTime() == gameTime) {
                return cached;
            } else {
                SubLevelGhostCollision.CachedScan scan = scanStraddledPortals(subLevel, level, gameTime);
                CACHE.put(subLevel, scan);
                // SubLevelPhysicsCut is notified after each fresh scan is stored, so it sees that
                // tick's result in the cache.
                SubLevelPhysicsCut.noteScan(subLevel, level);
                // The engagement message is logged only on the transition from no ghosts to some,
                // not on every tick that keeps ghosts.
                if (!scan.ghosts().isEmpty() && (cached == null || cached.ghosts().isEmpty())) {
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] ghost collision engaged ({}) - sub-level {} straddling {} portal face(s).", new Object[]{level.isClientSide() ? "client" : "server", subLevel.getUniqueId(), scan.ghosts().size()});
                }

                return scan;
            }
        }
    }

    /**
     * Gathers candidate portals around the posed hull and, for each transitable one the hull
     * straddles, records a straddled plane and, once the hull has come out past it, a ghost.
     * Recorded crossing anchors then supply planes the portal search did not give, and chained
     * images come from walkBackImages. If any straddled portal has no keep direction,
     * suppressionUsable is false for the whole scan.
     */
    private static SubLevelGhostCollision.CachedScan scanStraddledPortals(SubLevel subLevel, Level level, long gameTime) {
        Vector3d[] corners = posedCorners(subLevel);
        if (corners == null) {
            // A hull with no plot bounds or zero volume yields an empty scan that still allows
            // suppression.
            return new SubLevelGhostCollision.CachedScan(gameTime, List.of(), List.of(), List.of(), true);
        } else {
            // Persisted anchors are reconciled with the current corners before any keep direction
            // is read below.
            SubLevelTransitAnchors.reconcilePersisted(subLevel, corners);
            AABB hullBounds = boundsOf(corners).inflate(CANDIDATE_MARGIN);
            if (!(hullBounds.getXsize() > MAX_SANE_HULL_SPAN) && !(hullBounds.getYsize() > MAX_SANE_HULL_SPAN) && !(hullBounds.getZsize() > MAX_SANE_HULL_SPAN)) {
                // Global portals are not found by the entity search, so those whose box meets the
                // hull bounds are appended to the candidates.
                List<Portal> candidates = McHelper.findEntitiesByBox(Portal.class, level, hullBounds, MAX_PORTAL_RADIUS, p -> true);

                for (Portal globalPortal : GlobalPortalStorage.getGlobalPortals(level)) {
                    if (globalPortal.getBoundingBox().intersects(hullBounds)) {
                        candidates.add(globalPortal);
                    }
                }

                List<SubLevelGhostCollision.GhostPortal> ghosts = new ArrayList<>(2);
                List<SubLevelGhostCollision.StraddledPlane> planes = new ArrayList<>(2);
                List<SubLevelGhostCollision.Doorway> approaches = new ArrayList<>(0);
                boolean suppressionUsable = true;
                SubLevelStraddleLatch latch = level.isClientSide() ? CLIENT_LATCH : SERVER_LATCH;

                for (Portal portal : candidates) {
                    if (!SubLevelPortalTransit.isTransitablePortal(level, portal)) {
                        continue;
                    }

                    // When the latch does not report a straddle, the portal is still accepted if a
                    // recorded keep exists and the hull spans the portal; otherwise it may become
                    // an approach doorway and gets no plane or ghost.
                    if (!latch.straddlesLatched(subLevel.getUniqueId(), portal, corners)) {
                        if (!mic$anchoredSpanHolds(subLevel, level, portal, corners)) {
                            SubLevelGhostCollision.Doorway approach = approachDoorwayOf(subLevel, portal, corners);
                            if (approach != null) {
                                approaches.add(approach);
                            }

                            continue;
                        }

                        mic$noteAnchorFallback(subLevel, level, gameTime, "portal " + String.valueOf(portal.getUUID()) + " (rect from the live entity)");
                    }

                    // The crossing is recorded at the hull's current position before the keep
                    // direction is read, so a first crossing can already return a keep.
                    SubLevelTransitAnchors.observe(subLevel, portal, level, subLevel.logicalPose().position());
                    Vec3 keep = SubLevelTransitAnchors.keepDirectionAt(subLevel, level.dimension(), portal.getOriginPos(), portal.getNormal());
                    if (keep == null) {
                        // One portal without a keep direction disables suppression, realGatesFor,
                        // straddledDoorways and pickKeepPlanes for every plane in this scan.
                        suppressionUsable = false;
                    } else {
                        planes.add(new SubLevelGhostCollision.StraddledPlane(portal.getOriginPos(), keep, portal.getAxisW(), portal.getAxisH(), portal.getWidth() / 2.0, portal.getHeight() / 2.0, portal, portal.getDestDim() != level.dimension()));
                    }

                    Vec3 gateOrigin = portal.getOriginPos();
                    boolean hasEmerged;
                    if (keep != null) {
                        // throughReach is the furthest any corner lies on the side opposite keep.
                        // For example, with the gate at x=10, keep (1,0,0) and a corner at x=9.9,
                        // beyond is 0.1, which exceeds the 0.05 threshold, so the hull counts as
                        // emerged.
                        double throughReach = -Double.MAX_VALUE;

                        for (Vector3d corner : corners) {
                            double beyond = (gateOrigin.x - corner.x) * keep.x + (gateOrigin.y - corner.y) * keep.y + (gateOrigin.z - corner.z) * keep.z;
                            throughReach = Math.max(throughReach, beyond);
                        }

                        hasEmerged = throughReach > 0.05;
                    } else {
                        // Without a keep direction, emergence falls back to the latch's own span
                        // test.
                        hasEmerged = SubLevelStraddleLatch.spans(portal, corners, false);
                    }

                    // A cross-dimension portal yields a ghost only under home container sync;
                    // duplicates of an existing ghost are dropped.
                    if (hasEmerged && (portal.getDestDim() == level.dimension() || SubLevelHomeContainerSync.enabled())) {
                        SubLevelGhostCollision.GhostPortal ghost = buildGhost(subLevel, portal, corners);
                        if (!containsEquivalent(ghosts, ghost)) {
                            ghosts.add(ghost);
                        }
                    }
                }

                // Recorded anchors spanning the hull add a plane unless an existing plane already
                // covers them: within half a block along its keep, with keeps whose dot product
                // exceeds 0.9, about 26 degrees apart at most.
                for (SubLevelTransitAnchors.AnchoredDoorway anchored : SubLevelTransitAnchors.anchoredDoorwaysSpanning(subLevel.getUniqueId(), level.dimension(), corners)) {
                    boolean covered = false;

                    for (SubLevelGhostCollision.StraddledPlane plane : planes) {
                        double along = Math.abs((anchored.point().x - plane.point().x) * plane.keep().x + (anchored.point().y - plane.point().y) * plane.keep().y + (anchored.point().z - plane.point().z) * plane.keep().z);
                        if (along <= 0.5 && anchored.keep().dot(plane.keep()) > 0.9) {
                            covered = true;
                            break;
                        }
                    }

                    if (!covered) {
                        // A portal remembered at the anchor takes first preference, then the
                        // anchor's recorded rectangle, and only then an unbounded plane.
                        Portal remembered = SubLevelTransitAnchors.rememberedPortalAt(subLevel.getUniqueId(), level.dimension(), anchored.point(), anchored.keep(), level.isClientSide());
                        if (remembered != null && SubLevelPortalTransit.isTransitablePortal(level, remembered)) {
                            planes.add(new SubLevelGhostCollision.StraddledPlane(remembered.getOriginPos(), anchored.keep(), remembered.getAxisW(), remembered.getAxisH(), remembered.getWidth() / 2.0, remembered.getHeight() / 2.0, remembered, remembered.getDestDim() != level.dimension()));
                            mic$noteAnchorFallback(subLevel, level, gameTime, "portal " + String.valueOf(remembered.getUUID()) + " recovered from the crossing record (the entity index missed it)");
                        } else {
                            Vec3 keep = anchored.keep();
                            if (anchored.hasRect()) {
                                planes.add(new SubLevelGhostCollision.StraddledPlane(anchored.point(), keep, anchored.axisW(), anchored.axisH(), anchored.halfW(), anchored.halfH(), null, anchored.crossDimension()));
                                mic$noteAnchorFallback(subLevel, level, gameTime, "no portal entity at the recorded plane (recorded doorway rectangle)");
                            } else {
                                // No rectangle known: build an unbounded plane with any axes orthogonal to keep.
                                Vec3 seed = Math.abs(keep.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
                                Vec3 axisW = seed.cross(keep).normalize();
                                Vec3 axisH = keep.cross(axisW).normalize();
                                planes.add(new SubLevelGhostCollision.StraddledPlane(anchored.point(), keep, axisW, axisH, 1.0E9, 1.0E9, null, anchored.crossDimension()));
                                mic$noteAnchorFallback(subLevel, level, gameTime, "no portal entity at the recorded plane (plane-only presentation)");
                            }
                        }
                    }
                }

                Vector3d realPivot = new Vector3d(subLevel.logicalPose().position());
                ResourceKey<Level> physicalDim = level.dimension();
                // On the client, a dimension recorded for the sub-level's id overrides the level
                // it is held in, and chain walking starts from that dimension.
                if (level.isClientSide()) {
                    ResourceKey<Level> record = SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId());
                    if (record != null) {
                        physicalDim = record;
                    }
                }

                List<Level> universe;
                if (SubLevelHomeContainerSync.enabled()) {
                    universe = SubLevelClientDimensions.loadedLevelsAround(level);
                } else {
                    universe = List.of(level);
                }

                // Each image that walkBackImages reports becomes a chain ghost; because chain
                // ghosts are added after the portal loop, a direct ghost at the same gate is the
                // one kept.
                SubLevelPortalChains.walkBackImages(subLevel, physicalDim, corners, new Vec3(realPivot.x, realPivot.y, realPivot.z), universe, SubLevelPortalTransit::isTransitablePortal, (hops, imageCorners, imagePivot, imageLevel) -> {
                    SubLevelGhostCollision.GhostPortal chainGhost = buildChainGhost(subLevel, hops, imageCorners, imagePivot);
                    if (!containsEquivalent(ghosts, chainGhost)) {
                        ghosts.add(chainGhost);
                    }

                });
                // The lists are copied into immutable lists, so a cached scan cannot be changed by
                // later callers.
                return new SubLevelGhostCollision.CachedScan(gameTime, List.copyOf(ghosts), List.copyOf(planes), List.copyOf(approaches), suppressionUsable);
            } else {
                if (lastOversizeWarnTime == Long.MIN_VALUE || gameTime - lastOversizeWarnTime > 100L) {
                    lastOversizeWarnTime = gameTime;
                    ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] straddle scan skipped for sub-level {} - posed bounds {} are not a sane hull (pose mid re-latch?).", subLevel.getUniqueId(), hullBounds);
                }

                return new SubLevelGhostCollision.CachedScan(gameTime, List.of(), List.of(), List.of(), true);
            }
        }
    }

    /**
     * Requires a recorded keep direction at this portal's plane before trusting a strict span test
     * of the corners against the live portal.
     */
    private static boolean mic$anchoredSpanHolds(SubLevel subLevel, Level level, Portal portal, Vector3d[] corners) {
        Vec3 recorded = SubLevelTransitAnchors.keepDirectionAt(subLevel, level.dimension(), portal.getOriginPos(), portal.getNormal());
        if (recorded == null) {
            return false;
        } else {
            return SubLevelStraddleLatch.spans(portal, corners, true);
        }
    }

    /**
     * Game tick of the last fallback note for each sub-level id; notes are limited to one per hull
     * per 100 ticks, and once more than 128 ids are held, entries older than 12000 ticks are
     * pruned.
     */
    private static final Map<UUID, Long> ANCHOR_FALLBACK_NOTED = new ConcurrentHashMap<>();

    private static void mic$noteAnchorFallback(SubLevel subLevel, Level level, long gameTime, String how) {
        Long last = ANCHOR_FALLBACK_NOTED.get(subLevel.getUniqueId());
        if (last != null && gameTime - last < 100L) {
            return;
        } else {
            ANCHOR_FALLBACK_NOTED.put(subLevel.getUniqueId(), gameTime);
            if (ANCHOR_FALLBACK_NOTED.size() > 128) {
                ANCHOR_FALLBACK_NOTED.values().removeIf((seen) -> {
                    return gameTime - seen > 12000L;
                });
            }

            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] STRADDLE ANCHOR FALLBACK ({}): hull {} presents a straddled plane from its recorded crossing anchors - the latch/portal-entity path did not supply it ({}). Gates, suppression and pick clamping stay aligned with the anchored cut.", new Object[]{level.isClientSide() ? "client" : "server", subLevel.getUniqueId(), how});
        }
    }

    /**
     * Measures every corner's signed distance to the portal plane. A doorway results only when the
     * whole hull lies on one side within 0.05, no further than APPROACH_RANGE from the plane, and
     * overlapping the aperture sideways. For example, distances of 1.2 to 4.0 give the positive
     * side with a gap of 1.2, so the keep is the normal; distances of -0.5 to 2 cross the plane
     * and give null.
     */
    private static SubLevelGhostCollision.Doorway approachDoorwayOf(SubLevel subLevel, Portal portal, Vector3d[] corners) {
        Vec3 normal = portal.getNormal();
        Vec3 origin = portal.getOriginPos();
        double minDistance = Double.MAX_VALUE;
        double maxDistance = -Double.MAX_VALUE;

        for (Vector3d corner : corners) {
            double distance = (corner.x - origin.x) * normal.x + (corner.y - origin.y) * normal.y + (corner.z - origin.z) * normal.z;
            minDistance = Math.min(minDistance, distance);
            maxDistance = Math.max(maxDistance, distance);
        }

        boolean onPositiveSide = minDistance >= -0.05;
        boolean onNegativeSide = maxDistance <= 0.05;
        if (!onPositiveSide && !onNegativeSide) {
            return null;
        } else {
            double gap = onPositiveSide ? Math.max(0.0, minDistance) : Math.max(0.0, -maxDistance);
            if (gap > APPROACH_RANGE) {
                return null;
            } else if (!lateralOverlap(portal, corners)) {
                return null;
            } else {
                Vec3 geometricKeep = onPositiveSide ? normal : normal.scale(-1.0);
                Level portalLevel = portal.level();
                // A keep recorded for this approach is preferred; otherwise the keep points to the
                // side the hull is on.
                Vec3 recorded = portalLevel == null ? null : SubLevelTransitAnchors.keepDirectionForApproach(subLevel, portalLevel.dimension(), origin, normal);
                Vec3 keep = recorded != null ? recorded : geometricKeep;
                return new SubLevelGhostCollision.Doorway(origin, keep, portal.getAxisW(), portal.getAxisH(), portal.getWidth() / 2.0, portal.getHeight() / 2.0, portal);
            }
        }
    }

    static boolean lateralOverlap(Portal portal, Vector3d[] corners) {
        return lateralOverlap(portal, corners, 0.0);
    }

    /**
     * Projects every corner onto the portal's width and height axes and compares each span with
     * the half size plus slack. The inequalities are strict, so a hull that only touches an edge
     * does not overlap. For example, with width 2 a span of 0.9 to 3 along W overlaps, because 0.9
     * < 1.
     */
    static boolean lateralOverlap(Portal portal, Vector3d[] corners, double slack) {
        Vec3 origin = portal.getOriginPos();
        Vec3 axisW = portal.getAxisW();
        Vec3 axisH = portal.getAxisH();
        double minW = Double.MAX_VALUE;
        double maxW = -Double.MAX_VALUE;
        double minH = Double.MAX_VALUE;
        double maxH = -Double.MAX_VALUE;

        for (Vector3d corner : corners) {
            double ox = corner.x - origin.x;
            double oy = corner.y - origin.y;
            double oz = corner.z - origin.z;
            double w = ox * axisW.x + oy * axisW.y + oz * axisW.z;
            double h = ox * axisH.x + oy * axisH.y + oz * axisH.z;
            minW = Math.min(minW, w);
            maxW = Math.max(maxW, w);
            minH = Math.min(minH, h);
            maxH = Math.max(maxH, h);
        }

        double halfWidth = portal.getWidth() / 2.0 + slack;
        double halfHeight = portal.getHeight() / 2.0 + slack;
        return maxW > -halfWidth && minW < halfWidth && maxH > -halfHeight && minH < halfHeight;
    }

    /**
     * Poses come from applying the back hops to both the current and the previous pose, and the
     * gate is the last hop's plane. lateralBounded is true only when that portal sits in the
     * sub-level's own level.
     */
    private static SubLevelGhostCollision.GhostPortal buildChainGhost(SubLevel subLevel, List<Portal> hops, Vector3d[] imageCorners, Vec3 imagePivot) {
        Pose3d ghostLogical = SubLevelPortalChains.applyBackHops(subLevel.logicalPose(), hops);
        Pose3d ghostLast = SubLevelPortalChains.applyBackHops(subLevel.lastPose(), hops);
        AABB reachBounds = boundsOf(imageCorners).inflate(GHOST_BOUNDS_MARGIN);
        Portal last = hops.get(hops.size() - 1);
        Level portalLevel = last.level();
        Vec3 gate = portalLevel == null ? null : SubLevelTransitAnchors.keepDirectionAt(subLevel, portalLevel.dimension(), last.getOriginPos(), last.getNormal());
        if (gate == null) {
            // Without a recorded keep direction, face the gate away from the image's pivot.
            Vec3 normal = last.getNormal();
            // For example, with normal (0,0,1) and the image pivot 3 blocks along it, side is 3,
            // so the gate faces (0,0,-1), away from the pivot.
            double side = normal.dot(imagePivot.subtract(last.getOriginPos()));
            gate = side > 0.0 ? normal.scale(-1.0) : normal;
        }

        return new SubLevelGhostCollision.GhostPortal(last, hops, ghostLogical, ghostLast, reachBounds, last.getOriginPos(), gate, last.getAxisW(), last.getAxisH(), last.getWidth() / 2.0, last.getHeight() / 2.0, portalLevel == null ? null : portalLevel.dimension(), portalLevel != null && portalLevel == subLevel.getLevel());
    }

    /**
     * Both the logical and the previous pose are carried through the portal with the same
     * rotation, so interpolation between them stays consistent. The reach box comes from the eight
     * mapped corners, not from a mapped box, which keeps it tight when the portal rotates.
     */
    private static SubLevelGhostCollision.GhostPortal buildGhost(SubLevel subLevel, Portal portal, Vector3d[] corners) {
        Quaterniond rotation = SubLevelPortalTransit.toJoml(portal.getRotationD());
        Pose3d ghostLogical = new Pose3d(subLevel.logicalPose());
        SubLevelPortalTransit.transformPose(ghostLogical, portal, rotation);
        Pose3d ghostLast = new Pose3d(subLevel.lastPose());
        SubLevelPortalTransit.transformPose(ghostLast, portal, rotation);
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (Vector3d corner : corners) {
            Vec3 mapped = portal.transformPoint(new Vec3(corner.x, corner.y, corner.z));
            minX = Math.min(minX, mapped.x);
            minY = Math.min(minY, mapped.y);
            minZ = Math.min(minZ, mapped.z);
            maxX = Math.max(maxX, mapped.x);
            maxY = Math.max(maxY, mapped.y);
            maxZ = Math.max(maxZ, mapped.z);
        }

        AABB reachBounds = (new AABB(minX, minY, minZ, maxX, maxY, maxZ)).inflate(GHOST_BOUNDS_MARGIN);
        // The negated normal is carried to the destination without scale, giving the direction the
        // hull travels out of the destination gate; a keep recorded at the destination takes
        // precedence.
        Vec3 exitDirection = portal.transformLocalVecNonScale(portal.getNormal().scale(-1.0));
        Level portalLevel = portal.level();
        Vec3 recorded = portalLevel == null ? null : SubLevelTransitAnchors.keepDirectionAt(subLevel, portal.getDestDim(), portal.getDestPos(), exitDirection);
        Vec3 gateDirection = recorded != null ? recorded : exitDirection;
        return new SubLevelGhostCollision.GhostPortal(portal, null, ghostLogical, ghostLast, reachBounds, portal.getDestPos(), gateDirection, portal.transformLocalVecNonScale(portal.getAxisW()), portal.transformLocalVecNonScale(portal.getAxisH()), portal.getWidth() / 2.0, portal.getHeight() / 2.0, portal.getDestDim(), CyneRaConfig.sideArmsStayReal() && PortalApertureCrossSection.crossingIsLaterallyExact(portal, subLevel.logicalPose().position(), subLevel.lastPose().position(), subLevel.logicalPose().orientation(), subLevel.lastPose().orientation()));
    }

    /**
     * Two ghosts count as the same when they share an image dimension, their anchors are less than
     * 0.1 blocks apart (squared distance below 0.01), and their gate directions have a dot product
     * above 0.999.
     */
    private static boolean containsEquivalent(List<SubLevelGhostCollision.GhostPortal> ghosts, SubLevelGhostCollision.GhostPortal candidate) {
        for (SubLevelGhostCollision.GhostPortal existing : ghosts) {
            if (existing.imageDim == candidate.imageDim && existing.destAnchor.distanceToSqr(candidate.destAnchor) < 0.01 && existing.gateDirection.dot(candidate.gateDirection) > 0.999) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the eight world-space corners of the plot's block box, or null when it has no bounds
     * or no volume. One is added to each maximum because block bounds include the last block; the
     * corners are ordered with x outermost and z innermost.
     */
    static Vector3d[] posedCorners(SubLevel subLevel) {
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        if (bounds != null && bounds.volume() > 0) {
            Pose3dc pose = subLevel.logicalPose();
            double[] xs = new double[]{bounds.minX(), bounds.maxX() + 1.0};
            double[] ys = new double[]{bounds.minY(), bounds.maxY() + 1.0};
            double[] zs = new double[]{bounds.minZ(), bounds.maxZ() + 1.0};
            Vector3d[] corners = new Vector3d[8];
            int i = 0;

            for (double x : xs) {
                for (double y : ys) {
                    for (double z : zs) {
                        corners[i++] = pose.transformPosition(new Vector3d(x, y, z));
                    }
                }
            }

            return corners;
        } else {
            return null;
        }
    }

    /**
     * Axis-aligned box holding every given corner; the caller must pass at least one corner.
     */
    private static AABB boundsOf(Vector3d[] corners) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (Vector3d corner : corners) {
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The box must overlap the aperture, widened by margin, along both the width axis and the
     * height axis.
     */
    private static boolean overlapsAperture(AABB box, Vec3 point, Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight, double margin) {
        return intervalOverlaps(box, point, axisW, halfWidth + margin) && intervalOverlaps(box, point, axisH, halfHeight + margin);
    }

    /**
     * Only the box centre is tested, with inclusive limits, so a box half outside the rim still
     * counts when its centre is inside.
     */
    private static boolean centreWithinAperture(AABB box, Vec3 point, Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight) {
        double cx = (box.minX + box.maxX) * 0.5 - point.x;
        double cy = (box.minY + box.maxY) * 0.5 - point.y;
        double cz = (box.minZ + box.maxZ) * 0.5 - point.z;
        double w = cx * axisW.x + cy * axisW.y + cz * axisW.z;
        double h = cx * axisH.x + cy * axisH.y + cz * axisH.z;
        return Math.abs(w) <= halfWidth && Math.abs(h) <= halfHeight;
    }

    // Projects the box onto the axis and tests it against [-half, half].
    private static boolean intervalOverlaps(AABB box, Vec3 point, Vec3 axis, double half) {
        // For each axis the corner furthest along it and the corner furthest against it are
        // chosen, giving the box's projected interval. For example, with axis (0,1,0), point y=64,
        // half 1.5 and a box from y=66 to 67, min is 2 > 1.5, so there is no overlap.
        double maxX = axis.x >= 0.0 ? box.maxX : box.minX;
        double maxY = axis.y >= 0.0 ? box.maxY : box.minY;
        double maxZ = axis.z >= 0.0 ? box.maxZ : box.minZ;
        double minX = axis.x >= 0.0 ? box.minX : box.maxX;
        double minY = axis.y >= 0.0 ? box.minY : box.maxY;
        double minZ = axis.z >= 0.0 ? box.minZ : box.maxZ;
        double max = (maxX - point.x) * axis.x + (maxY - point.y) * axis.y + (maxZ - point.z) * axis.z;
        double min = (minX - point.x) * axis.x + (minY - point.y) * axis.y + (minZ - point.z) * axis.z;
        return max >= -half && min <= half;
    }

    /**
     * Rescans if needed and returns no planes while suppression is unusable, even when planes were
     * found, so picking never clamps against a plane that lacks a trusted keep.
     */
    public static List<SubLevelGhostCollision.PickPlane> pickKeepPlanes(SubLevel subLevel) {
        SubLevelGhostCollision.CachedScan scan = scanOf(subLevel);
        if (!scan.suppressionUsable()) {
            return List.of();
        } else {
            List<SubLevelGhostCollision.PickPlane> planes = new ArrayList<>(scan.straddledPlanes().size());

            for (SubLevelGhostCollision.StraddledPlane plane : scan.straddledPlanes()) {
                planes.add(new SubLevelGhostCollision.PickPlane(plane.point(), plane.keep(), plane.axisW(), plane.axisH(), plane.halfWidth(), plane.halfHeight(), plane.crossDimension()));
            }

            return planes;
        }
    }

    /**
     * Returns ghosts in every dimension.
     */
    public static List<SubLevelGhostCollision.PickGhost> pickGhosts(SubLevel subLevel) {
        return toPicks(scanOf(subLevel).ghosts(), null);
    }

    /**
     * A null query level also returns ghosts in every dimension.
     */
    public static List<SubLevelGhostCollision.PickGhost> pickGhosts(SubLevel subLevel, Level queryLevel) {
        return toPicks(scanOf(subLevel).ghosts(), queryLevel == null ? null : queryLevel.dimension());
    }

    public static List<SubLevelGhostCollision.PickGhost> peekGhosts(SubLevel subLevel) {
        return peekGhosts(subLevel, null);
    }

    // Reads only the cached scan, never triggering a rescan; stale results are ignored.
    public static List<SubLevelGhostCollision.PickGhost> peekGhosts(SubLevel subLevel, ResourceKey<Level> dimension) {
        SubLevelGhostCollision.CachedScan cached = CACHE.get(subLevel);
        if (cached != null && !cached.ghosts().isEmpty()) {
            Level level = subLevel.getLevel();
            // An entry up to two ticks old is still used, and anything older reads as no ghosts;
            // this also applies to an entry cached while the sub-level had a different level.
            return level == null || level.getGameTime() - cached.gameTime() > 2L ? List.of() : toPicks(cached.ghosts(), dimension);
        } else {
            return List.of();
        }
    }

    /**
     * Only the gate, reach and hop data are copied out; PickGhost.mapPose rebuilds poses on demand
     * from whatever base pose the caller passes.
     */
    private static List<SubLevelGhostCollision.PickGhost> toPicks(List<SubLevelGhostCollision.GhostPortal> ghosts, ResourceKey<Level> dimension) {
        if (ghosts.isEmpty()) {
            return List.of();
        } else {
            List<SubLevelGhostCollision.PickGhost> picks = new ArrayList<>(ghosts.size());

            for (SubLevelGhostCollision.GhostPortal ghost : ghosts) {
                if (dimension == null || ghost.imageDim() == dimension) {
                    picks.add(new SubLevelGhostCollision.PickGhost(ghost.portal(), ghost.backHops(), ghost.destAnchor(), ghost.gateDirection(), ghost.reachBounds(), ghost.imageDim()));
                }
            }

            return picks;
        }
    }

    // -1 when no fresh scan is cached, 0 when nothing straddles, 1 otherwise.
    public static int peekStraddleState(SubLevel subLevel) {
        SubLevelGhostCollision.CachedScan cached = CACHE.get(subLevel);
        Level level = subLevel.getLevel();
        // A cached entry counts as fresh up to two ticks old, the same window that peekGhosts
        // uses.
        if (cached != null && level != null && level.getGameTime() - cached.gameTime() <= 2L) {
            return cached.straddledPlanes().isEmpty() && cached.ghosts().isEmpty() ? 0 : 1;
        } else {
            return -1;
        }
    }

    /**
     * Rescans if needed; a plane or a ghost in any dimension counts.
     */
    public static boolean hasPickAppearances(SubLevel subLevel) {
        SubLevelGhostCollision.CachedScan scan = scanOf(subLevel);
        return !scan.straddledPlanes().isEmpty() || !scan.ghosts().isEmpty();
    }

    public static boolean hasPickAppearances(SubLevel subLevel, Level queryLevel) {
        SubLevelGhostCollision.CachedScan scan = scanOf(subLevel);
        // For another level only ghosts imaged into that level's dimension count, because
        // straddled planes lie in the hull's own level.
        if (queryLevel == null || subLevel.getLevel() == queryLevel) {
            return !scan.straddledPlanes().isEmpty() || !scan.ghosts().isEmpty();
        } else {
            for (SubLevelGhostCollision.GhostPortal ghost : scan.ghosts()) {
                if (ghost.imageDim() == queryLevel.dimension()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Runs the same search as augmentIntersecting but stops at the first hull whose ghost accepts
     * the box, without building any list.
     */
    public static boolean isGhostSupported(Level level, AABB entityBounds) {
        if (level == null) {
            return false;
        } else {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                for (SubLevel subLevel : container.getAllSubLevels()) {
                    if (!subLevel.isRemoved() && subLevel.getLevel() == level && selectGhost(subLevel, entityBounds, level.dimension()) != null) {
                        return true;
                    }
                }
            }

            if (SubLevelHomeContainerSync.enabled()) {
                for (Level other : SubLevelClientDimensions.loadedLevelsAround(level)) {
                    if (other == level) {
                        continue;
                    }

                    SubLevelContainer otherContainer = SubLevelContainer.getContainer(other);
                    if (otherContainer == null) {
                        continue;
                    }

                    for (SubLevel subLevel : otherContainer.getAllSubLevels()) {
                        if (!subLevel.isRemoved() && subLevel.getLevel() == other && selectGhost(subLevel, entityBounds, level.dimension()) != null) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Wall-clock throttle in nanoseconds, updated only when a note is actually logged, so quiet
     * calls do not push the next note back.
     */
    private static volatile long lastUnclaimedNoteNanos = Long.MIN_VALUE;

    /**
     * Diagnostic log, at most once every five seconds, that explains for each ghost imaged into
     * this dimension near the box why selectGhost did not claim it. The reach test here is two
     * blocks wider than in selectGhost. A laterally bounded ghost that is not behind its plane is
     * reported as beside the strip without the aperture being tested again.
     */
    public static void noteUnclaimedNearCrossing(Level level, AABB box) {
        long now = System.nanoTime();
        if (level != null && (lastUnclaimedNoteNanos == Long.MIN_VALUE || !(now - lastUnclaimedNoteNanos < 5000000000L))) {
            StringBuilder reasons = new StringBuilder();
            List<Level> sources;
            if (SubLevelHomeContainerSync.enabled()) {
                sources = SubLevelClientDimensions.loadedLevelsAround(level);
            } else {
                sources = List.of(level);
            }

            for (Level source : sources) {
                SubLevelContainer container = SubLevelContainer.getContainer(source);
                if (container != null) {
                    for (SubLevel subLevel : container.getAllSubLevels()) {
                        if (!subLevel.isRemoved() && subLevel.getLevel() == source) {
                            for (SubLevelGhostCollision.GhostPortal ghost : scanOf(subLevel).ghosts()) {
                                if (ghost.imageDim() == level.dimension() && ghost.reachBounds().inflate(2.0).intersects(box)) {
                                    double support = supportPastGate(box, ghost);
                                    String reason;
                                    if (support < -0.5) {
                                        reason = "behind the image's plane by " + String.format(Locale.ROOT, "%.2f", -support);
                                    } else if (ghost.lateralBounded()) {
                                        reason = "beside a laterally bounded chain strip";
                                    } else {
                                        reason = "UNEXPLAINED (support " + String.format(Locale.ROOT, "%.2f", support) + ")";
                                    }

                                    if (reasons.length() > 0) {
                                        reasons.append("; ");
                                    }

                                    reasons.append("hull ").append(subLevel.getUniqueId()).append(": ").append(reason);
                                }
                            }
                        }
                    }
                }
            }

            if (reasons.length() != 0) {
                lastUnclaimedNoteNanos = now;
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] PLANE-HANDLER ON near a crossing image ({}): {}.", new Object[]{level.isClientSide() ? "client" : "server", reasons});
            }
        }
    }

    /**
     * Only planes backed by a live portal become doorways, and none are returned while suppression
     * is unusable.
     */
    public static List<SubLevelGhostCollision.Doorway> straddledDoorways(SubLevel subLevel) {
        SubLevelGhostCollision.CachedScan scan = scanOf(subLevel);
        if (scan.suppressionUsable() && !scan.straddledPlanes().isEmpty()) {
            List<SubLevelGhostCollision.Doorway> doorways = new ArrayList<>(scan.straddledPlanes().size());

            for (SubLevelGhostCollision.StraddledPlane plane : scan.straddledPlanes()) {
                if (plane.portal() != null) {
                    doorways.add(new SubLevelGhostCollision.Doorway(plane.point(), plane.keep(), plane.axisW(), plane.axisH(), plane.halfWidth(), plane.halfHeight(), plane.portal()));
                }
            }

            return doorways;
        } else {
            return List.of();
        }
    }

    /**
     * Approach doorways are kept even while suppression is unusable; this call rescans if needed.
     */
    public static List<SubLevelGhostCollision.Doorway> approachDoorways(SubLevel subLevel) {
        return scanOf(subLevel).approachDoorways();
    }

    /**
     * Rescans if needed, then summarises the counts and the suppression flag for logging.
     */
    public static String describeStraddleState(SubLevel subLevel) {
        SubLevelGhostCollision.CachedScan scan = scanOf(subLevel);
        return "planes=" + scan.straddledPlanes().size() + " approaches=" + scan.approachDoorways().size() + " ghosts=" + scan.ghosts().size() + " suppressionUsable=" + scan.suppressionUsable();
    }

    /**
     * Public read-only view of a straddled plane for picking, without its portal.
     */
    public static record PickPlane(Vec3 point, Vec3 keep, Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight, boolean crossDimension) {
        public PickPlane(Vec3 point, Vec3 keep, Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight, boolean crossDimension) {
            this.point = point;
            this.keep = keep;
            this.axisW = axisW;
            this.axisH = axisH;
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
            this.crossDimension = crossDimension;
        }

        /**
         * Inclusive test of the point's position across the plane against the half sizes plus
         * margin. For example, with halfWidth 1, margin 0.25 and w = 1.2, 1.2 <= 1.25 holds.
         */
        public boolean withinAperture(Vec3 location, double margin) {
            double x = location.x - this.point.x;
            double y = location.y - this.point.y;
            double z = location.z - this.point.z;
            double w = x * this.axisW.x + y * this.axisW.y + z * this.axisW.z;
            double h = x * this.axisH.x + y * this.axisH.y + z * this.axisH.z;
            return Math.abs(w) <= this.halfWidth + margin && Math.abs(h) <= this.halfHeight + margin;
        }

        public Vec3 point() {
            return this.point;
        }

        public Vec3 keep() {
            return this.keep;
        }

        public Vec3 axisW() {
            return this.axisW;
        }

        public Vec3 axisH() {
            return this.axisH;
        }

        public double halfWidth() {
            return this.halfWidth;
        }

        public double halfHeight() {
            return this.halfHeight;
        }

        public boolean crossDimension() {
            return this.crossDimension;
        }
    }

    public static record PickGhost(Portal viaPortal, List<Portal> backHops, Vec3 gatePoint, Vec3 gateDirection, AABB reachBounds, ResourceKey<Level> imageDim) {
        public PickGhost(Portal viaPortal, List<Portal> backHops, Vec3 gatePoint, Vec3 gateDirection, AABB reachBounds, ResourceKey<Level> imageDim) {
            this.viaPortal = viaPortal;
            this.backHops = backHops;
            this.gatePoint = gatePoint;
            this.gateDirection = gateDirection;
            this.reachBounds = reachBounds;
            this.imageDim = imageDim;
        }

        /**
         * Chain ghosts reapply their back hops to the base pose; direct ghosts transform a copy of
         * it through viaPortal, leaving the base as it was.
         */
        public Pose3d mapPose(Pose3dc base) {
            if (this.backHops != null) {
                return SubLevelPortalChains.applyBackHops(base, this.backHops);
            } else {
                Pose3d mapped = new Pose3d(base);
                SubLevelPortalTransit.transformPose(mapped, this.viaPortal, SubLevelPortalTransit.toJoml(this.viaPortal.getRotationD()));
                return mapped;
            }
        }

        public Portal viaPortal() {
            return this.viaPortal;
        }

        public List<Portal> backHops() {
            return this.backHops;
        }

        public Vec3 gatePoint() {
            return this.gatePoint;
        }

        public Vec3 gateDirection() {
            return this.gateDirection;
        }

        public AABB reachBounds() {
            return this.reachBounds;
        }

        public ResourceKey<Level> imageDim() {
            return this.imageDim;
        }
    }

    /**
     * One tick's scan result; gameTime is the tick it was scanned on and is the key for freshness
     * checks.
     */
    private static record CachedScan(long gameTime, List<SubLevelGhostCollision.GhostPortal> ghosts, List<SubLevelGhostCollision.StraddledPlane> straddledPlanes, List<SubLevelGhostCollision.Doorway> approachDoorways, boolean suppressionUsable) {
        /**
         * Its Long.MIN_VALUE tick can never equal a real game time, and scanOf returns it without
         * storing it.
         */
        static final SubLevelGhostCollision.CachedScan EMPTY = new SubLevelGhostCollision.CachedScan(Long.MIN_VALUE, List.of(), List.of(), List.of(), true);

        CachedScan(long gameTime, List<SubLevelGhostCollision.GhostPortal> ghosts, List<SubLevelGhostCollision.StraddledPlane> straddledPlanes, List<SubLevelGhostCollision.Doorway> approachDoorways, boolean suppressionUsable) {
            this.gameTime = gameTime;
            this.ghosts = ghosts;
            this.straddledPlanes = straddledPlanes;
            this.approachDoorways = approachDoorways;
            this.suppressionUsable = suppressionUsable;
        }

        public long gameTime() {
            return this.gameTime;
        }

        public List<SubLevelGhostCollision.GhostPortal> ghosts() {
            return this.ghosts;
        }

        public List<SubLevelGhostCollision.StraddledPlane> straddledPlanes() {
            return this.straddledPlanes;
        }

        public List<SubLevelGhostCollision.Doorway> approachDoorways() {
            return this.approachDoorways;
        }

        public boolean suppressionUsable() {
            return this.suppressionUsable;
        }
    }

    /**
     * backHops is null for a ghost made directly from one portal; destAnchor and the gate fields
     * describe the exit plane in the image's own world.
     */
    private static record GhostPortal(Portal portal, List<Portal> backHops, Pose3d ghostLogicalPose, Pose3d ghostLastPose, AABB reachBounds, Vec3 destAnchor, Vec3 gateDirection, Vec3 gateAxisW, Vec3 gateAxisH, double gateHalfWidth, double gateHalfHeight, ResourceKey<Level> imageDim, boolean lateralBounded) {
        GhostPortal(Portal portal, List<Portal> backHops, Pose3d ghostLogicalPose, Pose3d ghostLastPose, AABB reachBounds, Vec3 destAnchor, Vec3 gateDirection, Vec3 gateAxisW, Vec3 gateAxisH, double gateHalfWidth, double gateHalfHeight, ResourceKey<Level> imageDim, boolean lateralBounded) {
            this.portal = portal;
            this.backHops = backHops;
            this.ghostLogicalPose = ghostLogicalPose;
            this.ghostLastPose = ghostLastPose;
            this.reachBounds = reachBounds;
            this.destAnchor = destAnchor;
            this.gateDirection = gateDirection;
            this.gateAxisW = gateAxisW;
            this.gateAxisH = gateAxisH;
            this.gateHalfWidth = gateHalfWidth;
            this.gateHalfHeight = gateHalfHeight;
            this.imageDim = imageDim;
            this.lateralBounded = lateralBounded;
        }

        public Portal portal() {
            return this.portal;
        }

        public List<Portal> backHops() {
            return this.backHops;
        }

        public Pose3d ghostLogicalPose() {
            return this.ghostLogicalPose;
        }

        public Pose3d ghostLastPose() {
            return this.ghostLastPose;
        }

        public AABB reachBounds() {
            return this.reachBounds;
        }

        public Vec3 destAnchor() {
            return this.destAnchor;
        }

        public Vec3 gateDirection() {
            return this.gateDirection;
        }

        public Vec3 gateAxisW() {
            return this.gateAxisW;
        }

        public Vec3 gateAxisH() {
            return this.gateAxisH;
        }

        public double gateHalfWidth() {
            return this.gateHalfWidth;
        }

        public double gateHalfHeight() {
            return this.gateHalfHeight;
        }

        public ResourceKey<Level> imageDim() {
            return this.imageDim;
        }

        public boolean lateralBounded() {
            return this.lateralBounded;
        }
    }

    /**
     * Block coordinates, point and axes are all in plot space. emergedOnly marks a ghost gate as
     * opposed to a real hull's gate; the two entity flags come from the querying entity's box.
     */
    public static record PlotGate(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Vec3 point, Vector3d normal, Vector3d wAxis, Vector3d hAxis, double halfWidth, double halfHeight, boolean emergedOnly, boolean entitySolidSide, boolean entityLaterallyWithin) {
        public PlotGate(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Vec3 point, Vector3d normal, Vector3d wAxis, Vector3d hAxis, double halfWidth, double halfHeight, boolean emergedOnly, boolean entitySolidSide, boolean entityLaterallyWithin) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.point = point;
            this.normal = normal;
            this.wAxis = wAxis;
            this.hAxis = hAxis;
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
            this.emergedOnly = emergedOnly;
            this.entitySolidSide = entitySolidSide;
            this.entityLaterallyWithin = entityLaterallyWithin;
        }

        /**
         * Blocks outside the widened plot are always solid. A block wholly past the plane along
         * the normal is solid for a real gate, and for a ghost gate only inside the aperture. A
         * block wholly behind is never solid for a ghost gate, and for a real gate only outside
         * the aperture. A block cut by the plane and inside the aperture is solid for a ghost
         * gate, and for a real gate only when the entity is on the solid side; outside the
         * aperture it is solid for a real gate only.
         */
        public boolean solidAt(BlockPos pos) {
            if (pos.getX() >= this.minX && pos.getX() <= this.maxX && pos.getY() >= this.minY && pos.getY() <= this.maxY && pos.getZ() >= this.minZ && pos.getZ() <= this.maxZ) {
                double x = pos.getX() + 0.5 - this.point.x;
                double y = pos.getY() + 0.5 - this.point.y;
                double z = pos.getZ() + 0.5 - this.point.z;
                double support = x * this.normal.x + y * this.normal.y + z * this.normal.z;
                // Half the block's thickness as projected onto the normal; for an axis normal such
                // as (0,0,1) it is 0.5, so a block centre 0.7 past the plane lies wholly past it.
                double halfExtent = 0.5 * (Math.abs(this.normal.x) + Math.abs(this.normal.y) + Math.abs(this.normal.z));
                boolean lateralIn = this.lateralInFor(x, y, z);
                if (support >= halfExtent) {
                    return !this.emergedOnly || lateralIn;
                } else if (support <= -halfExtent) {
                    return !this.emergedOnly && !lateralIn;
                } else {
                    return lateralIn ? this.emergedOnly || this.entitySolidSide : !this.emergedOnly;
                }
            } else {
                return true;
            }
        }

        /**
         * A block wholly inside both half sizes counts as inside, and one wholly outside either
         * half size counts as outside. For example, with wAxis (1,0,0) and halfW 1.5, a block
         * centred at w=0.8 spans 0.3 to 1.3 and is inside, while one at w=1.3 spans 0.8 to 1.8 and
         * falls on the rim.
         */
        private boolean lateralInFor(double x, double y, double z) {
            double w = x * this.wAxis.x + y * this.wAxis.y + z * this.wAxis.z;
            double h = x * this.hAxis.x + y * this.hAxis.y + z * this.hAxis.z;
            double wExtent = 0.5 * (Math.abs(this.wAxis.x) + Math.abs(this.wAxis.y) + Math.abs(this.wAxis.z));
            double hExtent = 0.5 * (Math.abs(this.hAxis.x) + Math.abs(this.hAxis.y) + Math.abs(this.hAxis.z));
            double halfW = this.halfWidth;
            double halfH = this.halfHeight;
            if (Math.abs(w) + wExtent <= halfW && Math.abs(h) + hExtent <= halfH) {
                return true;
            } else if (!(Math.abs(w) - wExtent >= halfW) && !(Math.abs(h) - hExtent >= halfH)) {
                // Block straddles the aperture rim: follow the entity's own lateral position.
                return this.entityLaterallyWithin;
            } else {
                return false;
            }
        }

        public int minX() {
            return this.minX;
        }

        public int minY() {
            return this.minY;
        }

        public int minZ() {
            return this.minZ;
        }

        public int maxX() {
            return this.maxX;
        }

        public int maxY() {
            return this.maxY;
        }

        public int maxZ() {
            return this.maxZ;
        }

        public Vec3 point() {
            return this.point;
        }

        public Vector3d normal() {
            return this.normal;
        }

        public Vector3d wAxis() {
            return this.wAxis;
        }

        public Vector3d hAxis() {
            return this.hAxis;
        }

        public double halfWidth() {
            return this.halfWidth;
        }

        public double halfHeight() {
            return this.halfHeight;
        }

        public boolean emergedOnly() {
            return this.emergedOnly;
        }

        public boolean entitySolidSide() {
            return this.entitySolidSide;
        }

        public boolean entityLaterallyWithin() {
            return this.entityLaterallyWithin;
        }
    }

    /**
     * Public doorway description; every doorway built here carries a live portal, and keep is the
     * side treated as solid.
     */
    public static record Doorway(Vec3 point, Vec3 keep, Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight, Portal portal) {
        public Doorway(Vec3 point, Vec3 keep, Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight, Portal portal) {
            this.point = point;
            this.keep = keep;
            this.axisW = axisW;
            this.axisH = axisH;
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
            this.portal = portal;
        }

        public Vec3 point() {
            return this.point;
        }

        public Vec3 keep() {
            return this.keep;
        }

        public Vec3 axisW() {
            return this.axisW;
        }

        public Vec3 axisH() {
            return this.axisH;
        }

        public double halfWidth() {
            return this.halfWidth;
        }

        public double halfHeight() {
            return this.halfHeight;
        }

        public Portal portal() {
            return this.portal;
        }
    }

    /**
     * portal is null when the plane comes only from a recorded anchor; crossDimension comes from
     * the portal's destination or from the anchor's record.
     */
    private static record StraddledPlane(Vec3 point, Vec3 keep, Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight, Portal portal, boolean crossDimension) {
        StraddledPlane(Vec3 point, Vec3 keep, Vec3 axisW, Vec3 axisH, double halfWidth, double halfHeight, Portal portal, boolean crossDimension) {
            this.point = point;
            this.keep = keep;
            this.axisW = axisW;
            this.axisH = axisH;
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
            this.portal = portal;
            this.crossDimension = crossDimension;
        }

        public Vec3 point() {
            return this.point;
        }

        public Vec3 keep() {
            return this.keep;
        }

        public Vec3 axisW() {
            return this.axisW;
        }

        public Vec3 axisH() {
            return this.axisH;
        }

        public double halfWidth() {
            return this.halfWidth;
        }

        public double halfHeight() {
            return this.halfHeight;
        }

        public Portal portal() {
            return this.portal;
        }

        public boolean crossDimension() {
            return this.crossDimension;
        }
    }
}
