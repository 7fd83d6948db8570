package dev.cynera.immersive_portals_sable.transit;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Backward (image -> origin) walking of the portal graph: given the hull's projected image, find every portal whose
 * destination lies near the image and whose source plane the back-mapped image straddles, report the chain, and
 * recurse from there — so an origin reachable over several hops is reported with its origin-side pivot.
 *
 * <p>The walk is bounded by a hop count, a shared image budget, skipping hops that undo or coincide with the previous
 * one, and dropping images whose centre matches one already seen.
 */
public final class SubLevelPortalChains {
    /** Tolerance for the source-plane straddle test: corners must lie beyond this distance on both sides. */
    public static final double FLUSH_MARGIN = 0.05;

    /** Two hops whose matching source/dest positions are within this squared distance count as the same place. */
    private static final double UNDO_EPSILON_SQ = 1.0;
    /** Two images whose centres are within this squared distance are the same image. */
    private static final double IMAGE_DEDUPE_SQ = 0.0025;
    /** Extra reach around a portal's destination when matching it against an image's bounds. */
    private static final double INTO_MARGIN = 2.0;

    /** Maximum chain length and total number of images per walk. */
    private static final int MAX_HOPS = 3;
    private static final int MAX_IMAGES = 8;

    /** Per-level portal sweep memo, keyed by the level's game time; weak keys and values free it with the level. */
    private static final Map<Level, WeakReference<LevelPortals>> PORTALS = Collections.synchronizedMap(new WeakHashMap<>());

    private SubLevelPortalChains() {
    }

    /** Receives every found image: the hop path that produced it, its corners, and its pivot in that image's level. */
    public interface ChainVisitor {
        void image(List<Portal> path, Vector3d[] corners, Vec3 pivot, Level imageLevel);
    }

    private record LevelPortals(long gameTime, List<Portal> portals) {
    }

    /** Walk backward from {@code startDim}'s image; see the class doc. */
    public static void walkBackImages(
            SubLevel subLevel,
            ResourceKey<Level> startDim,
            Vector3d[] startCorners,
            Vec3 startPivot,
            List<Level> universe,
            BiPredicate<Level, Portal> portalFilter,
            ChainVisitor visitor
    ) {
        if (startDim == null || startCorners == null) {
            return;
        }
        List<Vector3d> seenCentres = new ArrayList<>(1 + MAX_IMAGES);
        seenCentres.add(centreOf(startCorners));
        int[] budget = {MAX_IMAGES}; // shared across the whole walk
        expand(
                subLevel,
                startDim,
                startCorners,
                startPivot,
                null,
                new ArrayList<>(MAX_HOPS),
                universe,
                portalFilter,
                visitor,
                seenCentres,
                budget
        );
    }

    private static void expand(
            SubLevel subLevel,
            ResourceKey<Level> imageDim,
            Vector3d[] corners,
            Vec3 pivot,
            Portal lastHop,
            List<Portal> hops,
            List<Level> universe,
            BiPredicate<Level, Portal> portalFilter,
            ChainVisitor visitor,
            List<Vector3d> seenCentres,
            int[] budget
    ) {
        if (hops.size() >= MAX_HOPS || budget[0] <= 0) {
            return;
        }
        AABB bounds = boundsOf(corners);
        for (Level universeLevel : universe) {
            if (universeLevel == null) continue;
            for (Portal portal : portalsOf(universeLevel)) {
                if (budget[0] <= 0) return;
                if (portal.getDestDim() != imageDim) continue; // only portals leading into this image's dimension
                if (undoes(portal, lastHop)) continue; // the return of the previous crossing
                if (coincides(portal, lastHop)) continue; // the same crossing as the previous hop
                double reach = portal.getWidth() / 2 + portal.getHeight() / 2 + INTO_MARGIN;
                if (!bounds.inflate(reach).contains(portal.getDestPos())) continue;
                if (!portalFilter.test(portal.level(), portal)) continue;

                Vector3d[] backCorners = backMappedCorners(corners, portal);
                if (!straddlesOrigin(portal, backCorners)) continue;
                Vector3d centre = centreOf(backCorners);
                if (isSeen(seenCentres, centre)) continue;

                seenCentres.add(centre);
                budget[0]--;
                Vec3 backPivot = portal.inverseTransformPoint(pivot);
                SubLevelTransitAnchors.observeProjected(subLevel, portal, portal.level(), backPivot);
                hops.add(portal);
                try {
                    visitor.image(List.copyOf(hops), backCorners, backPivot, portal.level());
                    expand(
                            subLevel,
                            portal.level().dimension(),
                            backCorners,
                            backPivot,
                            portal,
                            hops,
                            universe,
                            portalFilter,
                            visitor,
                            seenCentres,
                            budget
                    );
                } finally {
                    hops.remove(hops.size() - 1);
                }
            }
        }
    }

    /** Is {@code portal} the reverse of {@code lastHop} (its source at the last hop's dest and its dest at the last
     *  hop's source, each within {@link #UNDO_EPSILON_SQ})? */
    private static boolean undoes(Portal portal, Portal lastHop) {
        if (lastHop == null) return false;
        return portal.getOriginPos().distanceToSqr(lastHop.getDestPos()) < UNDO_EPSILON_SQ
                && portal.getDestPos().distanceToSqr(lastHop.getOriginPos()) < UNDO_EPSILON_SQ;
    }

    /** Is {@code portal} spatially coincident with {@code lastHop} (source and dest each within
     *  {@link #UNDO_EPSILON_SQ} of the last hop's)? */
    private static boolean coincides(Portal portal, Portal lastHop) {
        if (lastHop == null) return false;
        return portal.getOriginPos().distanceToSqr(lastHop.getOriginPos()) < UNDO_EPSILON_SQ
                && portal.getDestPos().distanceToSqr(lastHop.getDestPos()) < UNDO_EPSILON_SQ;
    }

    private static boolean isSeen(List<Vector3d> seenCentres, Vector3d centre) {
        for (Vector3d seen : seenCentres) {
            if (seen.distanceSquared(centre) < IMAGE_DEDUPE_SQ) return true;
        }
        return false;
    }

    /** Map a pose back through each hop of {@code path} in order: position by the portal's inverse transform,
     *  orientation by the conjugate of its rotation. Returns a new pose. */
    public static Pose3d applyBackHops(Pose3dc renderPose, List<Portal> path) {
        Pose3d image = new Pose3d(renderPose);
        for (Portal hop : path) {
            Vector3d position = image.position();
            Vec3 mapped = hop.inverseTransformPoint(new Vec3(position.x, position.y, position.z));
            position.set(mapped.x, mapped.y, mapped.z);
            DQuaternion inverseRotation = hop.getRotationD().getConjugated();
            new Quaterniond(inverseRotation.getX(), inverseRotation.getY(), inverseRotation.getZ(), inverseRotation.getW())
                    .mul(image.orientation(), image.orientation())
                    .normalize();
        }
        return image;
    }

    /** All portal entities and global portals of the level, memoized by the level's game time. */
    public static List<Portal> portalsOf(Level level) {
        long gameTime = level.getGameTime();
        WeakReference<LevelPortals> cachedRef = PORTALS.get(level);
        LevelPortals cached = cachedRef == null ? null : cachedRef.get();
        if (cached != null && cached.gameTime() == gameTime) {
            return cached.portals();
        }
        List<Portal> found = new ArrayList<>();
        for (Entity entity : entitiesOf(level)) {
            if (entity instanceof Portal portal) {
                found.add(portal);
            }
        }
        found.addAll(GlobalPortalStorage.getGlobalPortals(level));
        List<Portal> list = List.copyOf(found);
        PORTALS.put(level, new WeakReference<>(new LevelPortals(gameTime, list)));
        return list;
    }

    private static Iterable<? extends Entity> entitiesOf(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getAllEntities();
        }
        if (level instanceof ClientLevel clientLevel) {
            return clientLevel.entitiesForRendering();
        }
        return List.of();
    }

    /** Does the portal's source plane separate {@code corners} — some corner more than {@link #FLUSH_MARGIN} behind
     *  it and some more than that in front — while the corners' extent also overlaps the portal's width/height
     *  footprint? */
    public static boolean straddlesOrigin(Portal portal, Vector3d[] corners) {
        Vec3 normal = portal.getNormal();
        Vec3 origin = portal.getOriginPos();
        Vec3 axisW = portal.getAxisW();
        Vec3 axisH = portal.getAxisH();
        double halfW = portal.getWidth() / 2;
        double halfH = portal.getHeight() / 2;
        double minDist = Double.MAX_VALUE, maxDist = -Double.MAX_VALUE;
        double minW = Double.MAX_VALUE, maxW = -Double.MAX_VALUE;
        double minH = Double.MAX_VALUE, maxH = -Double.MAX_VALUE;
        for (Vector3d corner : corners) {
            double dx = corner.x - origin.x, dy = corner.y - origin.y, dz = corner.z - origin.z;
            double dist = dx * normal.x + dy * normal.y + dz * normal.z;
            minDist = Math.min(minDist, dist);
            maxDist = Math.max(maxDist, dist);
            double u = dx * axisW.x + dy * axisW.y + dz * axisW.z;
            minW = Math.min(minW, u);
            maxW = Math.max(maxW, u);
            double v = dx * axisH.x + dy * axisH.y + dz * axisH.z;
            minH = Math.min(minH, v);
            maxH = Math.max(maxH, v);
        }
        return minDist < -FLUSH_MARGIN && maxDist > FLUSH_MARGIN
                && maxW > -halfW && minW < halfW && maxH > -halfH && minH < halfH;
    }

    private static Vector3d[] backMappedCorners(Vector3d[] corners, Portal portal) {
        Vector3d[] mapped = new Vector3d[corners.length];
        for (int i = 0; i < corners.length; i++) {
            Vec3 p = portal.inverseTransformPoint(new Vec3(corners[i].x, corners[i].y, corners[i].z));
            mapped[i] = new Vector3d(p.x, p.y, p.z);
        }
        return mapped;
    }

    private static Vector3d centreOf(Vector3d[] corners) {
        Vector3d sum = new Vector3d();
        for (Vector3d c : corners) {
            sum.add(c);
        }
        return sum.div(corners.length);
    }

    /** Axis-aligned bounds of the points. */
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
