/*
 * Works out, on the client, whether a sub-level hull's posed block bounds straddle a portal, and
 * which face of a two-faced frame is the one being crossed. posedCorners turns the plot's block
 * bounds into eight world-space corners under a render pose. Candidate portals near those corners
 * are then filtered by transit rules, by the shared render latch and by the crossed-face test.
 * Further helpers map poses through a portal and back, list images reached by walking portals
 * backwards, and build camera-relative clip planes as (a, b, c, d) arrays. The latch, the twin log
 * set and the audit map are static and shared by every hull.
 */
package dev.cynera.immersive_portals_sable.render;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortals;
import dev.cynera.immersive_portals_sable.transit.PortalApertureCrossSection;
import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalChains;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransit;
import dev.cynera.immersive_portals_sable.transit.SubLevelStraddleLatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelTransitAnchors;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import qouteall.q_misc_util.my_util.DQuaternion;

public final class SubLevelStraddle {

    /**
     * Grows the corner bounds by one block on every side before searching, so a portal whose plane
     * lies just outside the box is still a candidate.
     */
    private static final double CANDIDATE_MARGIN = 1.0;
    /**
     * Passed to McHelper.findEntitiesByBox together with the search box when portal entities are
     * looked up.
     */
    private static final double MAX_PORTAL_RADIUS = 32.0;

    /**
     * Only portals whose bounds come within half a block of this portal's origin are checked as
     * its flipped twin.
     */
    private static final double TWIN_SEARCH_MARGIN = 0.5;

    /**
     * Motion along a portal normal smaller than this, per logical-pose step, counts as parked
     * rather than entering or leaving.
     */
    private static final double MOTION_EPSILON = 0.01;
    /**
     * Makes the two-faced-frame info line appear once per portal UUID for as long as the class is
     * loaded.
     */
    private static final Set<UUID> LOGGED_TWINS = ConcurrentHashMap.newKeySet();

    /**
     * Every straddle test in this class goes through this single latch, keyed by the hull's unique
     * id, so they all share whatever it remembers between calls.
     */
    private static final SubLevelStraddleLatch RENDER_LATCH = new SubLevelStraddleLatch();

    private SubLevelStraddle() {}

    private static boolean straddlesLatched(ClientSubLevel subLevel, Portal candidate, Vector3d[] physical) {
        return RENDER_LATCH.straddlesLatched(subLevel.getUniqueId(), candidate, physical);
    }

    /**
     * Exposes the latch's set of portals for one hull, passing the fixed 1_000_000_000L bound to
     * the latch.
     */
    public static Set<UUID> renderLatchedPortals(UUID hullId) {
        return RENDER_LATCH.latchedPortals(hullId, 1_000_000_000L);
    }

    /**
     * Searches the hull's physical dimension first, then the housing level if that is a different
     * level. Returns null when the plot gives no corners or neither level has a qualifying portal.
     */
    public static Portal findStraddledPortal(ClientSubLevel subLevel, Pose3dc renderPose) {
        Level physical = physicalLevelOf(subLevel);
        Vector3d[] physicalCorners = posedCorners(subLevel, renderPose);
        if (physicalCorners == null) {
            return null;
        }
        Portal best = bestStraddledIn(subLevel, renderPose, physical, physicalCorners);
        if (best != null) {
            return best;
        }
        Level housing = subLevel.getLevel();
        if (housing != null && housing != physical) {
            return bestStraddledIn(subLevel, renderPose, housing, physicalCorners);
        }
        return null;
    }

    /**
     * Among the latched candidates, a portal the hull is moving into beats one it is not, and ties
     * are broken by the smaller distance from the corner centroid. Example: A entering at 3 blocks
     * and B not entering at 1 block gives A. observe runs before the face test, so anchors are
     * also recorded for a twin face that is then skipped.
     */
    private static Portal bestStraddledIn(ClientSubLevel subLevel, Pose3dc renderPose, Level level, Vector3d[] corners) {
        Portal best = null;
        double bestDistance = Double.MAX_VALUE;
        boolean bestEntering = false;
        for (Portal portal : candidates(level, corners)) {
            if (!SubLevelPortalTransit.isTransitablePortal(level, portal)) {
                continue;
            }
            if (!straddlesLatched(subLevel, portal, corners)) {
                continue;
            }

            SubLevelTransitAnchors.observe(subLevel, portal, level, subLevel.logicalPose().position());
            if (!isCrossedFace(subLevel, renderPose, portal, corners)) {
                continue;
            }
            Vector3d motion = motionIn(subLevel, renderPose);
            Vec3 normal = portal.getNormal();
            // A dot product below -0.01 means the hull is moving against this portal's normal; for
            // example, motion (0, 0, -0.2) against normal (0, 0, 1) gives -0.2, which counts as
            // entering.
            boolean entering = motion.x * normal.x + motion.y * normal.y + motion.z * normal.z < -MOTION_EPSILON;
            double distance = portal.getDistanceToNearestPointInPortal(centre(corners));
            boolean better = best == null
                    || (entering && !bestEntering)
                    || (entering == bestEntering && distance < bestDistance);
            if (better) {
                best = portal;
                bestDistance = distance;
                bestEntering = entering;
            }
        }
        return best;
    }

    /**
     * Returns the housing level unless the hull has a recorded dimension that differs from
     * housing's and that world is already known to ClientWorldLoader. Any exception also yields
     * housing, so callers always get a level whenever housing is non-null.
     */
    private static Level physicalLevelOf(ClientSubLevel subLevel) {
        Level housing = subLevel.getLevel();
        ResourceKey<Level> physicalKey = SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId());
        if (physicalKey == null || housing == null || housing.dimension() == physicalKey) {
            return housing;
        }
        try {
            // getWorld is only asked for dimensions already present in the renderer map; anything
            // else keeps the housing level.
            if (!ClientWorldLoader.WORLD_RENDERER_MAP.containsKey(physicalKey)) {
                return housing;
            }
            ClientLevel physical = ClientWorldLoader.getWorld(physicalKey);
            return physical != null ? physical : housing;
        } catch (Throwable t) {
            return housing;
        }
    }

    /**
     * Stricter than straddlesIgnoringFace: the portal must be render-projectable in the housing
     * level, must not be mounted on this hull, and must be the crossed face. On success it records
     * an anchor, directly from the logical position when no mapped pose exists and the physical
     * level is the portal's level, and as a projected record otherwise.
     */
    public static boolean straddles(ClientSubLevel subLevel, Pose3dc renderPose, Portal portal) {
        Vector3d[] physical = posedCorners(subLevel, renderPose);
        if (physical == null) {
            return false;
        }
        if (!SubLevelPortalTransit.isRenderProjectablePortal(subLevel.getLevel(), portal)) {
            return false;
        }
        if (SubLevelMountedPortals.isMountedOn(portal, subLevel)) {
            return false;
        }

        if (!straddlesLatched(subLevel, portal, physical) || !isCrossedFace(subLevel, renderPose, portal, physical)) {
            return false;
        }
        Level portalLevel = portal.level();
        // A portal with no level still counts as straddled, but no anchor is recorded for it.
        if (portalLevel == null) {
            return true;
        }
        if (SubLevelStraddleState.mappedPoseFor(subLevel) == null && physicalLevelOf(subLevel) == portalLevel) {
            SubLevelTransitAnchors.observe(subLevel, portal, portalLevel,
                    subLevel.logicalPose().position());
        } else {
            SubLevelTransitAnchors.observeProjected(subLevel, portal, portalLevel);
        }
        return true;
    }

    /**
     * Only the transit check and the latch are applied here; mounting, face choice and anchor
     * recording are all skipped.
     */
    public static boolean straddlesIgnoringFace(ClientSubLevel subLevel, Pose3dc renderPose, Portal portal) {
        Vector3d[] physical = posedCorners(subLevel, renderPose);
        if (physical == null) {
            return false;
        }
        if (!SubLevelPortalTransit.isTransitablePortal(subLevel.getLevel(), portal)) {
            return false;
        }
        return straddlesLatched(subLevel, portal, physical);
    }

    /**
     * A portal with no flipped twin straddled at the same spot is always its own crossed face.
     * With a twin, moving against this portal's normal selects this face, and the same motion
     * gives the opposite sign for the twin, which faces the other way. Example: along = -0.2
     * returns true here, while along = 0.2 returns false so the twin is drawn. Near-zero motion
     * falls back to the pivot position.
     */
    private static boolean isCrossedFace(ClientSubLevel subLevel, Pose3dc pose, Portal portal, Vector3d[] posedCorners) {
        Level level = portal.level();
        if (level == null) {
            return true;
        }
        Vec3 centre = portal.getOriginPos();
        Portal twin = null;
        for (Portal other : portalsIn(level, new AABB(centre, centre).inflate(TWIN_SEARCH_MARGIN))) {
            if (other == portal || !Portal.isFlippedPortal(portal, other)) {
                continue;
            }
            if (!SubLevelPortalTransit.isTransitablePortal(level, other)) {
                continue;
            }
            if (!straddlesLatched(subLevel, other, posedCorners)) {
                continue;
            }
            twin = other;
            break;
        }
        if (twin == null) {
            return true;
        }
        Vector3d motion = motionIn(subLevel, pose);
        Vec3 normal = portal.getNormal();
        double along = motion.x * normal.x + motion.y * normal.y + motion.z * normal.z;
        boolean parked = Math.abs(along) < MOTION_EPSILON;
        boolean crossed = parked ? crossedByPosition(subLevel, pose, portal) : along < 0.0;
        // Set.add returns true only the first time, so this log line appears once per portal.
        if (LOGGED_TWINS.add(portal.getUUID())) {
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] two-faced frame: portal {} has flipped twin {}; "
                            + "motion along normal {} -> {} ({}).",
                    portal.getUUID(),
                    twin.getUUID(),
                    String.format(Locale.ROOT, "%.5f", along),
                    crossed ? "CROSSING (this face drawn)" : "skipped (twin is the crossed face)",
                    parked ? "parked, by pivot side" : "by direction of travel");
        }
        // Runs on every twin decision; the audit throttles itself per hull.
        auditTwinPassGuard(subLevel, portal, twin);
        return crossed;
    }

    /**
     * Last audit time per hull id, in System.nanoTime units; this plain HashMap is only touched
     * inside a synchronized block.
     */
    private static final Map<UUID, Long> TWIN_AUDITED_AT = new HashMap<>();

    /**
     * A pivot closer than this to the portal plane is treated as lying on it, so the sign of its
     * side is not trusted.
     */
    private static final double DEGENERATE_PIVOT_SIDE = 1e-9;

    /**
     * When a keep direction is recorded, a corner must stick out more than 0.51 past an aperture
     * edge before that edge gets a restoring plane.
     */
    private static final double RESTORE_CLEARANCE = 0.51;

    /**
     * The guard counts as intact when exactly one of the two faces blocks pass drawing and a keep
     * direction is recorded at the destination plane. That lookup uses the destination position
     * and the reversed normal transformed through the portal. Anything else is written to the
     * diagnostics, and every exception is swallowed so auditing never changes the caller's result.
     */
    private static void auditTwinPassGuard(ClientSubLevel subLevel, Portal portal, Portal twin) {
        try {
            long now = System.nanoTime();
            synchronized (TWIN_AUDITED_AT) {
                Long last = TWIN_AUDITED_AT.get(subLevel.getUniqueId());
                // One audit per hull per second; for example, a second call 0.4 s after the first
                // returns here without checking.
                if (last != null && now - last < 1_000_000_000L) {
                    return;
                }
                TWIN_AUDITED_AT.put(subLevel.getUniqueId(), now);
            }

            boolean thisPassBlocked = SubLevelTransitAnchors.blocksPassDraw(subLevel, portal);
            boolean twinPassBlocked = SubLevelTransitAnchors.blocksPassDraw(subLevel, twin);
            boolean recorded = SubLevelTransitAnchors.keepDirectionAt(subLevel, portal.getDestDim(), portal.getDestPos(),
                    portal.transformLocalVecNonScale(portal.getNormal().scale(-1))) != null;
            boolean intact = thisPassBlocked != twinPassBlocked && recorded;
            if (intact) {
                return;
            }
            SubLevelStraddleDiagnostics.noteAlways(
                    "TWIN-FACE GUARD {}: hull {} straddles the two-faced frame at ({}, {}, {}); faces {} / {} answer blocked={} / blocked={}, "
                            + "destination-plane record {}",
                    thisPassBlocked == twinPassBlocked ? (thisPassBlocked ? "BROKEN - SHOWS NOTHING" : "BROKEN - SHOWS BOTH HALVES") : "held by the pivot fallback",
                    subLevel.getUniqueId(),
                    String.format(Locale.ROOT, "%.1f", portal.getOriginPos().x),
                    String.format(Locale.ROOT, "%.1f", portal.getOriginPos().y),
                    String.format(Locale.ROOT, "%.1f", portal.getOriginPos().z),
                    portal.getUUID(),
                    twin.getUUID(),
                    thisPassBlocked,
                    twinPassBlocked,
                    recorded ? "present" : "MISSING (older builds drew the far half through the back face here)");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the sign of the pivot's distance from the portal plane, inverted while
     * SubLevelStraddleState.isProjecting() is set. With the pivot on the plane, a recorded keep
     * direction decides first. Failing that, a fixed lexicographic sign of the normal decides, so
     * a normal and its exact negation get opposite answers. Example: (0, 0, 1) is positive and (0,
     * 0, -1) is not, so only one face is chosen.
     */
    private static boolean crossedByPosition(ClientSubLevel subLevel, Pose3dc pose, Portal portal) {
        Vec3 normal = portal.getNormal();
        Vec3 origin = portal.getOriginPos();
        Vector3dc position = pose.position();
        double side = normal.x * (position.x() - origin.x)
                + normal.y * (position.y() - origin.y)
                + normal.z * (position.z() - origin.z);
        if (Math.abs(side) < DEGENERATE_PIVOT_SIDE) {
            Level level = portal.level();
            if (level != null) {
                Vec3 keep = SubLevelTransitAnchors.keepDirectionAt(subLevel, level.dimension(), origin, normal);
                if (keep != null) {
                    return (keep.dot(normal) > 0.0) != SubLevelStraddleState.isProjecting();
                }
            }
            boolean lexicographicallyPositive = normal.x > 0.0
                    || (normal.x == 0.0 && (normal.y > 0.0 || (normal.y == 0.0 && normal.z > 0.0)));
            return lexicographicallyPositive != SubLevelStraddleState.isProjecting();
        }
        return (side > 0.0) != SubLevelStraddleState.isProjecting();
    }

    /**
     * Takes the logical displacement since lastPose and rotates it by the render orientation times
     * the inverse logical orientation, giving motion in the render pose's frame. With equal
     * orientations the displacement comes back unchanged.
     */
    private static Vector3d motionIn(ClientSubLevel subLevel, Pose3dc pose) {
        Pose3dc logicalPose = subLevel.logicalPose();
        Vector3d logicalMotion = new Vector3d(logicalPose.position()).sub(subLevel.lastPose().position());
        return new Quaterniond(pose.orientation())
                .mul(new Quaterniond(logicalPose.orientation()).conjugate())
                .transform(logicalMotion);
    }

    /**
     * Debug text giving the corner extents along the normal, the width axis and the height axis,
     * relative to the portal origin, next to the half sizes and the spans result.
     */
    public static String describe(ClientSubLevel subLevel, Pose3dc renderPose, Portal portal) {
        Vector3d[] physical = posedCorners(subLevel, renderPose);
        if (physical == null) {
            return "no posed corners (empty plot?)";
        }
        boolean transitable = SubLevelPortalTransit.isTransitablePortal(subLevel.getLevel(), portal);
        Vec3 normal = portal.getNormal();
        Vec3 origin = portal.getOriginPos();
        double distMin = Double.MAX_VALUE, distMax = -Double.MAX_VALUE;
        double wMin = Double.MAX_VALUE, wMax = -Double.MAX_VALUE;
        double hMin = Double.MAX_VALUE, hMax = -Double.MAX_VALUE;
        for (Vector3d p : physical) {
            Vec3 d = new Vec3(p.x - origin.x, p.y - origin.y, p.z - origin.z);
            distMin = Math.min(distMin, d.dot(normal));
            distMax = Math.max(distMax, d.dot(normal));
            wMin = Math.min(wMin, d.dot(portal.getAxisW()));
            wMax = Math.max(wMax, d.dot(portal.getAxisW()));
            hMin = Math.min(hMin, d.dot(portal.getAxisH()));
            hMax = Math.max(hMax, d.dot(portal.getAxisH()));
        }
        boolean overlap = transitable && SubLevelStraddleLatch.spans(portal, physical, false);
        return String.format(Locale.ROOT,
                "transitable=%s dist=[%.2f..%.2f] w=[%.2f..%.2f] (half %.1f) h=[%.2f..%.2f] (half %.1f) -> %s",
                transitable, distMin, distMax,
                wMin, wMax, portal.getWidth() / 2.0,
                hMin, hMax, portal.getHeight() / 2.0,
                overlap ? "STRADDLES" : "no");
    }

    /**
     * Transforms the position through the portal and premultiplies the orientation by the portal
     * rotation, normalising the result.
     */
    public static Pose3d mapThroughPortal(Pose3dc pose, Portal portal) {
        Pose3d mapped = new Pose3d(pose);
        Vector3d p = mapped.position();
        Vec3 mappedPos = portal.transformPoint(new Vec3(p.x, p.y, p.z));
        p.set(mappedPos.x, mappedPos.y, mappedPos.z);

        DQuaternion pr = portal.getRotationD();
        new Quaterniond(pr.getX(), pr.getY(), pr.getZ(), pr.getW())
                .mul(mapped.orientation(), mapped.orientation())
                .normalize();
        return mapped;
    }

    /**
     * The inverse of mapThroughPortal: the inverse point transform and the conjugate rotation.
     * Applying both in turn returns the starting pose up to rounding.
     */
    public static Pose3d mapBackThroughPortal(Pose3dc pose, Portal portal) {
        Pose3d mapped = new Pose3d(pose);
        Vector3d p = mapped.position();
        Vec3 backPos = portal.inverseTransformPoint(new Vec3(p.x, p.y, p.z));
        p.set(backPos.x, backPos.y, backPos.z);

        DQuaternion backRotation = portal.getRotationD().getConjugated();
        new Quaterniond(backRotation.getX(), backRotation.getY(), backRotation.getZ(), backRotation.getW())
                .mul(mapped.orientation(), mapped.orientation())
                .normalize();
        return mapped;
    }

    /**
     * One image of the hull: its pose after the back hops, the last portal walked, and the number
     * of hops.
     */
    public record ChainedAppearance(Pose3d pose, Portal viaPortal, int hops) {}

    /**
     * Walks backward images through render-projectable portals that are not mounted on this hull.
     * Only images that land in targetDim are kept, and each pose comes from replaying the hop list
     * on the render pose.
     */
    public static List<ChainedAppearance> chainedAppearances(
            ClientSubLevel subLevel,
            Pose3dc renderPose,
            ResourceKey<Level> physicalDim,
            ResourceKey<Level> targetDim,
            List<Level> portalLevels) {
        Vector3d[] corners = posedCorners(subLevel, renderPose);
        if (corners == null) {
            return List.of();
        }
        Vector3dc rawPos = subLevel.logicalPose().position();
        Vec3 rawPivot = new Vec3(rawPos.x(), rawPos.y(), rawPos.z());
        List<ChainedAppearance> out = new ArrayList<>(2);
        SubLevelPortalChains.walkBackImages(subLevel, physicalDim, corners, rawPivot, portalLevels,
                (level, portal) -> SubLevelPortalTransit.isRenderProjectablePortal(level, portal)
                        && !SubLevelMountedPortals.isMountedOn(portal, subLevel),
                (hops, backCorners, backPivot, backLevel) -> {
                    if (backLevel.dimension() == targetDim) {
                        out.add(new ChainedAppearance(
                                SubLevelPortalChains.applyBackHops(renderPose, hops),
                                hops.get(hops.size() - 1),
                                hops.size()));
                    }
                });
        return out;
    }

    /**
     * For an image seen through viaPortal, looks for another portal in the image level whose plane
     * separates the camera from viaPortal's origin and which the image's corners cross inside its
     * slightly enlarged aperture. The first such portal gives a plane whose normal points toward
     * viaPortal's side. Returns null when nothing qualifies.
     */
    public static double[] furtherFrameClipOverride(ClientSubLevel subLevel, Pose3dc imagePose, Portal viaPortal,
            Level imageLevel, double camX, double camY, double camZ) {
        if (imageLevel == null || viaPortal == null) {
            return null;
        }
        Vector3d[] corners = posedCorners(subLevel, imagePose);
        if (corners == null) {
            return null;
        }
        Vec3 viaCentre = viaPortal.getOriginPos();
        for (Portal further : SubLevelPortalChains.portalsOf(imageLevel)) {
            if (!SubLevelPortalTransit.isRenderProjectablePortal(imageLevel, further)) {
                continue;
            }
            if (SubLevelMountedPortals.isMountedOn(further, subLevel)) {
                continue;
            }

            // A portal anchored on the same origin and destination as viaPortal, in either
            // direction, is treated as the same frame and skipped.
            if (sharesFrameAnchors(further.getOriginPos(), further.getDestPos(),
                    viaPortal.getOriginPos(), viaPortal.getDestPos())
                    || sharesFrameAnchors(further.getOriginPos(), further.getDestPos(),
                    viaPortal.getDestPos(), viaPortal.getOriginPos())) {
                continue;
            }
            Vec3 n = further.getNormal();
            Vec3 centre = further.getOriginPos();
            double centreSide = (viaCentre.x - centre.x) * n.x
                    + (viaCentre.y - centre.y) * n.y
                    + (viaCentre.z - centre.z) * n.z;
            // When viaPortal's origin lies within half a block of this plane, there is no clear
            // side to keep.
            if (Math.abs(centreSide) < 0.5) {
                continue;
            }
            double keepSign = Math.signum(centreSide);

            double camSide = (camX - centre.x) * n.x
                    + (camY - centre.y) * n.y
                    + (camZ - centre.z) * n.z;
            // The camera must be at least 0.05 onto the other side; for example, keepSign 1 and
            // camSide -0.03 gives -0.03, which is above -0.05, so this portal is skipped.
            if (camSide * keepSign > -0.05) {
                continue;
            }
            double deepestOpposite = -Double.MAX_VALUE;
            Vec3 aw = further.getAxisW();
            Vec3 ah = further.getAxisH();
            // The aperture test allows 0.75 beyond each half size, so a corner slightly outside
            // the frame still counts as overlapping.
            double halfW = further.getWidth() / 2.0 + 0.75;
            double halfH = further.getHeight() / 2.0 + 0.75;
            boolean overlapsAperture = false;
            for (Vector3d corner : corners) {
                double rx = corner.x - centre.x;
                double ry = corner.y - centre.y;
                double rz = corner.z - centre.z;
                double side = rx * n.x + ry * n.y + rz * n.z;
                // Records how far the deepest corner pokes onto the camera's side of the plane;
                // less than 0.1 is ignored below.
                deepestOpposite = Math.max(deepestOpposite, side * -keepSign);
                double wp = rx * aw.x + ry * aw.y + rz * aw.z;
                double hp = rx * ah.x + ry * ah.y + rz * ah.z;
                if (Math.abs(wp) <= halfW && Math.abs(hp) <= halfH) {
                    overlapsAperture = true;
                }
            }
            if (deepestOpposite < 0.1 || !overlapsAperture) {
                continue;
            }
            double ax = n.x * keepSign, ay = n.y * keepSign, az = n.z * keepSign;
            double d = ax * (camX - centre.x) + ay * (camY - centre.y) + az * (camZ - centre.z);
            // d is the camera's signed distance along the kept normal, minus 0.01; for example, a
            // camera 2 blocks behind gives -2.01.
            return new double[]{ax, ay, az, d - 0.01};
        }
        return null;
    }

    private static boolean sharesFrameAnchors(Vec3 originA, Vec3 destA, Vec3 originB, Vec3 destB) {
        // Both anchor pairs must lie within one block, because the squared distance must be under
        // 1.0.
        return originA.distanceToSqr(originB) < 1.0 && destA.distanceToSqr(destB) < 1.0;
    }

    /**
     * For each aperture edge direction (+W, -W, +H, -H), emits a camera-relative plane when a hull
     * corner beyond that edge lies behind the kept side. With a recorded keep direction, planes
     * are only built if side arms are configured to stay real and the crossing is laterally exact.
     * Without one, the kept side is the camera's side of the plane.
     */
    public static List<double[]> apertureRestorationEquations(ClientSubLevel subLevel, Pose3dc renderPose,
            Portal portal, double camX, double camY, double camZ) {
        Vector3d[] corners = posedCorners(subLevel, renderPose);
        if (corners == null) {
            return List.of();
        }
        Vec3 centre = portal.getOriginPos();
        Vec3 normal = portal.getNormal();

        Level level = portal.level();
        Vec3 keep = level == null ? null : SubLevelTransitAnchors.keepDirectionAt(subLevel, level.dimension(), centre, normal);
        if (keep != null && !CyneRaConfig.sideArmsStayReal()) {
            return List.of();
        }

        if (keep != null) {
            Vector3dc sublevelCentreNow = subLevel.logicalPose().position();
            Pose3dc pose0 = subLevel.lastPose();
            Pose3dc pose1 = subLevel.logicalPose();
            if (!PortalApertureCrossSection.crossingIsLaterallyExact(portal, sublevelCentreNow, pose0.position(),
                    pose1.orientation(), pose0.orientation())) {
                return List.of();
            }
        }
        Vec3 keepDir;
        if (keep != null) {
            keepDir = keep;
        } else {
            double camSide = normal.x * (camX - centre.x) + normal.y * (camY - centre.y) + normal.z * (camZ - centre.z);
            // A camera exactly on the plane keeps the positive normal side.
            keepDir = camSide >= 0.0 ? normal : normal.scale(-1.0);
        }

        Vec3[] outAxis = {portal.getAxisW(), portal.getAxisW().scale(-1.0),
                portal.getAxisH(), portal.getAxisH().scale(-1.0)};
        double[] ext = {portal.getWidth() / 2.0, portal.getWidth() / 2.0,
                portal.getHeight() / 2.0, portal.getHeight() / 2.0};

        final double SUPPORT_MARGIN = 0.05;

        boolean cornersAlone = keep != null;
        double[] extOutMax = null;
        if (!cornersAlone) {
            double[] cross = PortalApertureCrossSection.crossSectionExtents(portal, corners, SUPPORT_MARGIN);
            if (cross == null) {
                return List.of();
            }
            // The extents are arranged in outAxis order, with cross[0] and cross[2] negated for
            // the two negative axes, so each entry can be compared with ext[i].
            extOutMax = new double[]{cross[1], -cross[0], cross[3], -cross[2]};
        }

        List<double[]> equations = null;
        for (int i = 0; i < 4; i++) {
            // An edge is only considered when the cross section reaches past it by more than 0.05;
            // for example, width 2 gives ext 1.0, and a reach of 1.03 is not past 1.05, so that
            // edge is skipped.
            if (!cornersAlone && extOutMax[i] <= ext[i] + SUPPORT_MARGIN) {
                continue;
            }
            double marginOut = cornersAlone ? RESTORE_CLEARANCE : SUPPORT_MARGIN;
            Vec3 a = outAxis[i];

            // The collar is the midpoint of this aperture edge; outward distances are measured
            // from it along the edge direction.
            Vec3 collar = centre.add(a.scale(ext[i]));
            boolean cornerPastEdgeBehind = false;
            for (Vector3d c : corners) {
                double outward = (c.x - collar.x) * a.x + (c.y - collar.y) * a.y + (c.z - collar.z) * a.z;
                if (outward <= marginOut) {
                    continue;
                }
                double along = (c.x - centre.x) * keepDir.x + (c.y - centre.y) * keepDir.y + (c.z - centre.z) * keepDir.z;
                // A corner that is past the edge and more than 0.05 behind the kept side is enough
                // to need a plane for this edge.
                if (along < -SUPPORT_MARGIN) {
                    cornerPastEdgeBehind = true;
                    break;
                }
            }
            if (!cornerPastEdgeBehind) {
                continue;
            }
            if (equations == null) {
                equations = new ArrayList<>(2);
            }
            // The plane is the outward edge direction with d set to the camera's signed distance
            // from the collar along it.
            double d = a.x * (camX - collar.x) + a.y * (camY - collar.y) + a.z * (camZ - collar.z);
            equations.add(new double[]{a.x, a.y, a.z, d});
        }
        return equations != null ? equations : List.of();
    }

    private static Iterable<Portal> candidates(Level level, Vector3d[] corners) {
        // Candidates come from the corner bounds grown by CANDIDATE_MARGIN.
        return portalsIn(level, boundsOf(corners).inflate(CANDIDATE_MARGIN));
    }

    /**
     * Filters with the render-projectable check, not the transit check, unlike the private
     * candidate search.
     */
    public static List<Portal> transitablePortalsIn(Level level, AABB box) {
        List<Portal> out = new ArrayList<>();
        for (Portal portal : portalsIn(level, box)) {
            if (SubLevelPortalTransit.isRenderProjectablePortal(level, portal)) {
                out.add(portal);
            }
        }
        return out;
    }

    /**
     * Combines entity portals found by the box search, accepting all of them, with global portals
     * whose bounding box intersects the same box.
     */
    private static List<Portal> portalsIn(Level level, AABB box) {
        List<Portal> out = McHelper.findEntitiesByBox(Portal.class, level, box, MAX_PORTAL_RADIUS, p -> true);
        for (Portal global : GlobalPortalStorage.getGlobalPortals(level)) {
            if (global.getBoundingBox().intersects(box)) {
                out.add(global);
            }
        }
        return out;
    }

    /**
     * Returns null unless the hull lives in a ClientLevel and its plot has a positive-volume
     * bounding box. The bounds are in inclusive block coordinates, so 1 is added to each max to
     * reach the outer face; for example, x from 0 to 2 gives corners at 0 and 3. The result always
     * holds eight corners, nested x, then y, then z.
     */
    public static Vector3d[] posedCorners(ClientSubLevel subLevel, Pose3dc pose) {
        if (!(subLevel.getLevel() instanceof ClientLevel)) {
            return null;
        }
        BoundingBox3ic bb = subLevel.getPlot().getBoundingBox();
        if (bb == null || bb.volume() <= 0) {
            return null;
        }
        double[] xs = {bb.minX(), bb.maxX() + 1.0};
        double[] ys = {bb.minY(), bb.maxY() + 1.0};
        double[] zs = {bb.minZ(), bb.maxZ() + 1.0};
        List<Vector3d> out = new ArrayList<>(8);
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    out.add(pose.transformPosition(new Vector3d(x, y, z)));
                }
            }
        }
        return out.toArray(new Vector3d[0]);
    }

    /**
     * Plain average of the corners; posedCorners always supplies eight, so the division is never
     * by zero.
     */
    private static Vec3 centre(Vector3d[] corners) {
        Vector3d sum = new Vector3d();
        for (Vector3d c : corners) {
            sum.add(c);
        }
        sum.div(corners.length);
        return new Vec3(sum.x, sum.y, sum.z);
    }

    /**
     * Axis-aligned box around the posed corners, which may be rotated; it is used only to gather
     * candidate portals.
     */
    private static AABB boundsOf(Vector3d[] corners) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Vector3d c : corners) {
            minX = Math.min(minX, c.x);
            minY = Math.min(minY, c.y);
            minZ = Math.min(minZ, c.z);
            maxX = Math.max(maxX, c.x);
            maxY = Math.max(maxY, c.y);
            maxZ = Math.max(maxZ, c.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

}
