package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Crossing anchors: per hull, the portal planes it has straddled and, for each, the <em>keep
 * direction</em> - the unit normal pointing to the side on which the hull's geometry stays real at
 * that plane.
 *
 * <p>A plane's keep direction is fixed at its first observation (the side the pivot is on when the
 * hull is first seen straddling the portal) and then held, so a hull that backs into the mouth of a
 * frame does not have its cut mirrored by a pivot-side re-guess. Observing a portal also records its
 * destination plane, keeping the exit direction. Anchors are saved with the hull (its Sable user data)
 * and loaded back after a restart; the server sends its planes to the clients tracking the hull
 * ({@link SubLevelAnchorSeedPayload}).
 *
 * <p>Client and server records are kept apart (an integrated server shares this class with its
 * client): members taking a sub-level pick the side by its type, members taking only a hull id by
 * the calling thread.
 */
public final class SubLevelTransitAnchors {
    /** Sub-level user data key of the saved anchors. */
    private static final String PERSIST_KEY = "cynera:transit_anchors";
    /** Most anchors held per hull (the seed payload carries at most 16 planes). */
    private static final int MAX_ANCHORS = 16;
    /** Two plane points within this distance along the normal lie on the same plane. */
    private static final double PLANE_TOLERANCE = 0.5;
    /** Two plane points within this distance inside the plane name the same doorway. */
    private static final double POINT_TOLERANCE = 1.0;
    /** Two normals with |dot| above this are parallel. */
    private static final double PARALLEL = 0.9;
    /** Corners must lie beyond this distance on both sides for the plane to count as spanned. */
    private static final double FLUSH_MARGIN = SubLevelPortalChains.FLUSH_MARGIN;
    /** Lateral slack (blocks) of the rectangle when judging that the hull engages a doorway. */
    private static final double ENGAGE_SLACK = 0.5;
    /** An engaged anchor is released once the hull is this far (blocks) clear of its doorway... */
    private static final double RELEASE_DISTANCE = 4.0;
    /** ...and nothing has observed it for this long. */
    private static final long RELEASE_AFTER_NANOS = 1_000_000_000L;

    /** A recorded doorway: plane point, keep direction, and (optional) rectangle. */
    static record AnchoredDoorway(Vec3 point, Vec3 keep, Vec3 axisW, Vec3 axisH, double halfW, double halfH, boolean crossDimension) {
        boolean hasRect() {
            return this.axisW != null && this.axisH != null && this.halfW > 0.0 && this.halfH > 0.0;
        }

        /** Whether the corners' extent overlaps the rectangle grown by {@code slack}; true without a rectangle. */
        boolean lateralOverlaps(Vector3d[] corners, double slack) {
            if (!this.hasRect()) {
                return true;
            }
            double minW = Double.MAX_VALUE;
            double maxW = -Double.MAX_VALUE;
            double minH = Double.MAX_VALUE;
            double maxH = -Double.MAX_VALUE;
            for (Vector3d corner : corners) {
                double ox = corner.x - this.point.x;
                double oy = corner.y - this.point.y;
                double oz = corner.z - this.point.z;
                double w = ox * this.axisW.x + oy * this.axisW.y + oz * this.axisW.z;
                double h = ox * this.axisH.x + oy * this.axisH.y + oz * this.axisH.z;
                minW = Math.min(minW, w);
                maxW = Math.max(maxW, w);
                minH = Math.min(minH, h);
                maxH = Math.max(maxH, h);
            }
            double halfWidth = this.halfW + slack;
            double halfHeight = this.halfH + slack;
            return maxW > -halfWidth && minW < halfWidth && maxH > -halfHeight && minH < halfHeight;
        }

        /** Signed distances of the corners from the plane along keep: {min, max}. */
        double[] supportRange(Vector3d[] corners) {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (Vector3d corner : corners) {
                double d = (corner.x - this.point.x) * this.keep.x + (corner.y - this.point.y) * this.keep.y + (corner.z - this.point.z) * this.keep.z;
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
            return new double[]{min, max};
        }
    }

    /** A recorded crossing plane. */
    public static record AnchoredPlane(Vec3 point, Vec3 keep) {
    }

    /** One hull's record of one plane. */
    private static final class Anchor {
        final ResourceKey<Level> dim;
        /** The origin-plane record this destination-plane record was derived from, if any. */
        final Anchor partner;
        volatile AnchoredDoorway shape;
        /** Whether the hull (or its chain image) has spanned this plane. */
        volatile boolean engaged;
        volatile long seenAtNanos;
        volatile WeakReference<Portal> witness;

        Anchor(ResourceKey<Level> dim, AnchoredDoorway shape, Anchor partner) {
            this.dim = dim;
            this.shape = shape;
            this.partner = partner;
        }

        void touch(Portal portal) {
            this.seenAtNanos = System.nanoTime();
            if (portal != null) {
                Portal current = this.witness == null ? null : this.witness.get();
                if (current != portal) {
                    this.witness = new WeakReference<>(portal);
                }
            }
        }
    }

    /** One hull's anchors on one side. */
    private static final class HullAnchors {
        final List<Anchor> anchors = new CopyOnWriteArrayList<>();
        /** Server: whether the saved anchors were read. */
        volatile boolean loaded;
        /** Server: the hull object last read from or written to. */
        volatile WeakReference<ServerSubLevel> owner;
        /** Server: players that were sent the current planes. */
        final Set<UUID> seededPlayers = ConcurrentHashMap.newKeySet();
    }

    private static final Map<UUID, HullAnchors> SERVER = new ConcurrentHashMap<>();
    private static final Map<UUID, HullAnchors> CLIENT = new ConcurrentHashMap<>();
    /** The thread server-side calls run on, so id-only queries read the server's records there. */
    private static volatile Thread serverThread;

    private SubLevelTransitAnchors() {
    }

    /** Records the entry side of {@code portal}'s plane for a hull seen straddling it (pivot side at first sight). */
    public static void observe(SubLevel subLevel, Portal portal, Level level, Vector3dc pivot) {
        if (subLevel == null || portal == null || level == null || pivot == null) {
            return;
        }
        Vec3 normal = portal.getNormal();
        Vec3 origin = portal.getOriginPos();
        double side = (pivot.x() - origin.x) * normal.x + (pivot.y() - origin.y) * normal.y + (pivot.z() - origin.z) * normal.z;
        record(subLevel, portal, level.dimension(), side >= 0.0 ? normal : normal.scale(-1.0), "pivot side");
    }

    /**
     * A straddle seen through a projected image: the image's pivot is not known here, so this only
     * refreshes a record made by {@link #observe} or the chain walk; it never guesses a new one.
     */
    public static void observeProjected(SubLevel subLevel, Portal portal, Level level) {
        if (subLevel == null || portal == null || level == null) {
            return;
        }
        HullAnchors hull = storeOf(subLevel).get(subLevel.getUniqueId());
        if (hull == null) {
            return;
        }
        Anchor anchor = find(hull, level.dimension(), portal.getOriginPos(), portal.getNormal());
        if (anchor != null) {
            anchor.touch(portal);
        }
    }

    /**
     * A back-mapped chain image straddling {@code portal}'s source plane. The real hull is beyond the
     * portal's destination, so the kept side at the source is the image of the side the hull keeps at
     * the destination: from the destination-plane record when there is one, otherwise the side away
     * from the image's pivot.
     */
    public static void observeProjected(SubLevel subLevel, Portal portal, Level level, Vec3 backPivot) {
        if (subLevel == null || portal == null || level == null || backPivot == null) {
            return;
        }
        Vec3 normal = portal.getNormal();
        Vec3 keep = null;
        HullAnchors hull = storeOf(subLevel).get(subLevel.getUniqueId());
        if (hull != null && find(hull, level.dimension(), portal.getOriginPos(), normal) == null) {
            Vec3 exit = portal.transformLocalVecNonScale(normal.scale(-1.0));
            Anchor dest = find(hull, portal.getDestDim(), portal.getDestPos(), exit);
            if (dest != null) {
                Vec3 destPos = portal.getDestPos();
                Vec3 mapped = portal.inverseTransformPoint(destPos.add(dest.shape.keep()))
                        .subtract(portal.inverseTransformPoint(destPos));
                if (mapped.length() > 1.0E-9) {
                    keep = mapped.normalize().scale(-1.0);
                }
            }
        }
        if (keep == null) {
            double side = backPivot.subtract(portal.getOriginPos()).dot(normal);
            keep = side > 0.0 ? normal.scale(-1.0) : normal;
        }
        record(subLevel, portal, level.dimension(), keep, "chain image");
    }

    /** Records (or refreshes) {@code portal}'s source plane with {@code keepGuess} and its destination plane. */
    private static void record(SubLevel subLevel, Portal portal, ResourceKey<Level> dim, Vec3 keepGuess, String how) {
        boolean server = subLevel instanceof ServerSubLevel;
        UUID id = subLevel.getUniqueId();
        HullAnchors hull = server ? ensureLoaded((ServerSubLevel) subLevel) : CLIENT.computeIfAbsent(id, k -> new HullAnchors());
        boolean crossDimension = !Objects.equals(portal.getDestDim(), dim);
        boolean changed = false;
        Anchor created = null;
        synchronized (hull) {
            Anchor origin = find(hull, dim, portal.getOriginPos(), portal.getNormal());
            if (origin == null) {
                origin = new Anchor(dim, new AnchoredDoorway(portal.getOriginPos(), keepGuess.normalize(), portal.getAxisW(),
                        portal.getAxisH(), portal.getWidth() / 2.0, portal.getHeight() / 2.0, crossDimension), null);
                add(hull, origin);
                created = origin;
                changed = true;
            } else {
                AnchoredDoorway shape = origin.shape;
                if (!shape.hasRect() || shape.crossDimension() != crossDimension) {
                    origin.shape = new AnchoredDoorway(shape.point(), shape.keep(), portal.getAxisW(), portal.getAxisH(),
                            portal.getWidth() / 2.0, portal.getHeight() / 2.0, crossDimension);
                    changed = true;
                }
            }
            if (!origin.engaged) {
                origin.engaged = true;
                changed = true;
            }
            origin.touch(portal);

            Vec3 destKeep = portal.transformLocalVecNonScale(origin.shape.keep().scale(-1.0)).normalize();
            if (find(hull, portal.getDestDim(), portal.getDestPos(), destKeep) == null) {
                add(hull, new Anchor(portal.getDestDim(), new AnchoredDoorway(portal.getDestPos(), destKeep,
                        portal.transformLocalVecNonScale(portal.getAxisW()), portal.transformLocalVecNonScale(portal.getAxisH()),
                        portal.getWidth() / 2.0, portal.getHeight() / 2.0, crossDimension), origin));
                changed = true;
            }
        }
        if (created != null) {
            ImmersivePortalsSablePatch.LOGGER.info(ImmersivePortalsSablePatch.LOG_PREFIX
                            + "crossing anchor ({}): hull {} entered portal {}'s plane at {} from the {} side ({}); keep ({}, {}, {}).",
                    server ? "server" : "client", id, portal.getUUID(), created.shape.point(), how,
                    dim.location(), created.shape.keep().x, created.shape.keep().y, created.shape.keep().z);
        }
        if (changed && server) {
            saveAndSend((ServerSubLevel) subLevel, hull);
        }
    }

    /** The recorded keep direction of the plane through {@code planePoint} in {@code dim}; null when none. */
    public static Vec3 keepDirectionAt(SubLevel subLevel, ResourceKey<Level> dim, Vec3 planePoint, Vec3 referenceNormal) {
        Anchor anchor = lookup(subLevel, dim, planePoint, referenceNormal);
        return anchor == null ? null : anchor.shape.keep();
    }

    /**
     * Like {@link #keepDirectionAt}, for a portal the hull only approaches: answers only from a plane
     * the hull has actually spanned, not from a destination plane recorded ahead of its arrival.
     */
    public static Vec3 keepDirectionForApproach(SubLevel subLevel, ResourceKey<Level> dim, Vec3 origin, Vec3 normal) {
        Anchor anchor = lookup(subLevel, dim, origin, normal);
        return anchor == null || !anchor.engaged ? null : anchor.shape.keep();
    }

    private static Anchor lookup(SubLevel subLevel, ResourceKey<Level> dim, Vec3 planePoint, Vec3 referenceNormal) {
        if (subLevel == null || dim == null || planePoint == null || referenceNormal == null) {
            return null;
        }
        HullAnchors hull = subLevel instanceof ServerSubLevel server ? ensureLoaded(server) : CLIENT.get(subLevel.getUniqueId());
        return hull == null ? null : find(hull, dim, planePoint, referenceNormal);
    }

    /** Recorded doorways in {@code dim} whose plane the corners span, within the rectangle when one is known. */
    static List<AnchoredDoorway> anchoredDoorwaysSpanning(UUID hullId, ResourceKey<Level> dim, Vector3d[] corners) {
        HullAnchors hull = hullId == null ? null : storeOfThread().get(hullId);
        if (hull == null || dim == null || corners == null) {
            return List.of();
        }
        List<AnchoredDoorway> spanning = new ArrayList<>(1);
        for (Anchor anchor : hull.anchors) {
            AnchoredDoorway shape = anchor.shape;
            if (Objects.equals(anchor.dim, dim) && spans(shape, corners) && shape.lateralOverlaps(corners, 0.0)) {
                spanning.add(shape);
            }
        }
        return spanning;
    }

    /** The recorded plane the corners span nearest their centre; null when none (or no corners). */
    public static AnchoredPlane anchoredPlaneSpanning(UUID hullId, ResourceKey<Level> dim, Vector3d[] corners) {
        AnchoredDoorway best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AnchoredDoorway doorway : anchoredDoorwaysSpanning(hullId, dim, corners)) {
            double[] range = doorway.supportRange(corners);
            double distance = Math.abs(range[0] + range[1]);
            if (distance < bestDistance) {
                best = doorway;
                bestDistance = distance;
            }
        }
        return best == null ? null : new AnchoredPlane(best.point(), best.keep());
    }

    /**
     * Spanned doorways in {@code dim} that the hull now sits wholly past: its shallowest corner is
     * between {@code minDepth} and {@code maxDepth} blocks on the non-keep side. Shallowest first.
     */
    static List<AnchoredDoorway> anchoredDoorwaysFullyPassed(UUID hullId, ResourceKey<Level> dim, Vector3d[] corners, double minDepth, double maxDepth) {
        HullAnchors hull = hullId == null ? null : storeOfThread().get(hullId);
        if (hull == null || dim == null || corners == null) {
            return List.of();
        }
        List<AnchoredDoorway> passed = new ArrayList<>(1);
        List<Double> depths = new ArrayList<>(1);
        for (Anchor anchor : hull.anchors) {
            if (!anchor.engaged || !Objects.equals(anchor.dim, dim)) {
                continue;
            }
            double shallowest = -anchor.shape.supportRange(corners)[1];
            if (shallowest >= minDepth && shallowest <= maxDepth) {
                int at = 0;
                while (at < depths.size() && depths.get(at) <= shallowest) {
                    at++;
                }
                passed.add(at, anchor.shape);
                depths.add(at, shallowest);
            }
        }
        return passed;
    }

    /** Whether any anchor is recorded for the hull. */
    public static boolean hasRecordedAnchors(UUID hullId) {
        HullAnchors hull = hullId == null ? null : storeOfThread().get(hullId);
        return hull != null && !hull.anchors.isEmpty();
    }

    /** The portal last seen at the recorded plane (it may face either way along it); null when gone. */
    public static Portal rememberedPortalAt(UUID hullId, ResourceKey<Level> dim, Vec3 point, Vec3 keep, boolean clientSide) {
        HullAnchors hull = hullId == null ? null : (clientSide ? CLIENT : SERVER).get(hullId);
        if (hull == null || dim == null || point == null || keep == null) {
            return null;
        }
        Anchor anchor = find(hull, dim, point, keep);
        WeakReference<Portal> witness = anchor == null ? null : anchor.witness;
        Portal portal = witness == null ? null : witness.get();
        return portal == null || portal.isRemoved() ? null : portal;
    }

    /**
     * Transit guard: whether drawing the hull inside {@code portal}'s pass would show the half that only
     * exists at the origin frame. Judged by the recorded entry side at the portal's plane, else by the
     * record at its destination plane, else (while the hull spans the portal) by the pivot side - so of
     * the two faces of a two-faced frame exactly one blocks.
     */
    public static boolean blocksPassDraw(SubLevel subLevel, Portal portal) {
        if (subLevel == null || portal == null) {
            return false;
        }
        Vec3 normal = portal.getNormal();
        Level level = portal.level();
        HullAnchors hull = storeOf(subLevel).get(subLevel.getUniqueId());
        if (hull != null && level != null) {
            Anchor at = find(hull, level.dimension(), portal.getOriginPos(), normal);
            if (at != null) {
                return at.shape.keep().dot(normal) < 0.0;
            }
            Vec3 exit = portal.transformLocalVecNonScale(normal.scale(-1.0));
            Anchor dest = find(hull, portal.getDestDim(), portal.getDestPos(), exit);
            if (dest != null) {
                return dest.shape.keep().dot(exit) < 0.0;
            }
        }
        // Pivot fallback, only for a hull that spans this portal.
        Vector3d[] corners = SubLevelGhostCollision.posedCorners(subLevel);
        if (corners == null || !SubLevelPortalChains.straddlesOrigin(portal, corners)) {
            return false;
        }
        Vector3dc pivot = subLevel.logicalPose().position();
        Vec3 origin = portal.getOriginPos();
        double side = (pivot.x() - origin.x) * normal.x + (pivot.y() - origin.y) * normal.y + (pivot.z() - origin.z) * normal.z;
        if (Math.abs(side) < 1.0E-9) {
            boolean positive = normal.x > 0.0 || (normal.x == 0.0 && (normal.y > 0.0 || (normal.y == 0.0 && normal.z > 0.0)));
            return !positive;
        }
        return side < 0.0;
    }

    /**
     * Matches the records with the hull's current geometry (once per scan): loads the saved anchors
     * of a server hull, engages the planes the hull spans, and releases a plane the hull has left
     * behind (together with the destination record derived from it, if the hull never got there).
     */
    public static void reconcilePersisted(SubLevel subLevel, Vector3d[] corners) {
        if (subLevel == null || corners == null) {
            return;
        }
        boolean server = subLevel instanceof ServerSubLevel;
        UUID id = subLevel.getUniqueId();
        HullAnchors hull = server ? ensureLoaded((ServerSubLevel) subLevel) : CLIENT.get(id);
        Level level = subLevel.getLevel();
        if (hull == null || hull.anchors.isEmpty() || level == null) {
            return;
        }
        ResourceKey<Level> dim = level.dimension();
        if (level.isClientSide()) {
            ResourceKey<Level> record = SubLevelClientDimensions.dimensionOf(id);
            if (record != null) {
                dim = record;
            }
        }
        long now = System.nanoTime();
        boolean changed = false;
        List<Anchor> released = new ArrayList<>(0);
        synchronized (hull) {
            for (Anchor anchor : hull.anchors) {
                if (!Objects.equals(anchor.dim, dim)) {
                    continue;
                }
                AnchoredDoorway shape = anchor.shape;
                if (spans(shape, corners) && shape.lateralOverlaps(corners, ENGAGE_SLACK)) {
                    if (!anchor.engaged) {
                        anchor.engaged = true;
                        changed = true;
                    }
                    anchor.seenAtNanos = now;
                } else if (anchor.engaged && now - anchor.seenAtNanos > RELEASE_AFTER_NANOS && clearOf(shape, corners)) {
                    released.add(anchor);
                }
            }
            for (Anchor gone : released) {
                hull.anchors.remove(gone);
                hull.anchors.removeIf(a -> a.partner == gone && !a.engaged);
                changed = true;
            }
        }
        if (!released.isEmpty()) {
            ImmersivePortalsSablePatch.LOGGER.info(ImmersivePortalsSablePatch.LOG_PREFIX
                            + "crossing anchor ({}): hull {} left {} recorded plane(s) behind - released.",
                    server ? "server" : "client", id, released.size());
        }
        if (changed && server) {
            saveAndSend((ServerSubLevel) subLevel, hull);
        }
    }

    /** Loads the hull's saved anchors once (cheap afterwards) and sends its planes to newly tracking players. */
    public static void ensureSeedsLoaded(ServerSubLevel subLevel) {
        if (subLevel == null) {
            return;
        }
        HullAnchors hull = ensureLoaded(subLevel);
        if (hull.anchors.isEmpty()) {
            return;
        }
        hull.seededPlayers.removeIf(player -> !subLevel.getTrackingPlayers().contains(player));
        List<ServerPlayer> fresh = new ArrayList<>(0);
        for (UUID playerId : subLevel.getTrackingPlayers()) {
            if (!hull.seededPlayers.contains(playerId)) {
                ServerPlayer player = playerOf(subLevel, playerId);
                if (player != null) {
                    hull.seededPlayers.add(playerId);
                    fresh.add(player);
                }
            }
        }
        if (!fresh.isEmpty()) {
            send(subLevel, hull, fresh);
        }
    }

    /** The hull's server record, its saved anchors read on first use. */
    private static HullAnchors ensureLoaded(ServerSubLevel subLevel) {
        serverThread = Thread.currentThread();
        HullAnchors hull = SERVER.computeIfAbsent(subLevel.getUniqueId(), k -> new HullAnchors());
        WeakReference<ServerSubLevel> owner = hull.owner;
        if (owner == null || owner.get() != subLevel) {
            boolean resave = false;
            synchronized (hull) {
                if (!hull.loaded) {
                    load(subLevel, hull);
                    hull.loaded = true;
                } else {
                    // A new object for the same hull (e.g. after a transfer): carry the records over.
                    resave = true;
                }
                hull.owner = new WeakReference<>(subLevel);
                hull.seededPlayers.clear();
            }
            if (resave) {
                save(subLevel, hull);
            }
        }
        return hull;
    }

    /** Forgets the hull's anchors (server): its entered-from sides re-derive from its position. */
    public static void forgetAllAnchors(ServerSubLevel subLevel) {
        if (subLevel == null) {
            return;
        }
        HullAnchors hull = ensureLoaded(subLevel);
        int count = hull.anchors.size();
        synchronized (hull) {
            hull.anchors.clear();
        }
        saveAndSend(subLevel, hull);
        ImmersivePortalsSablePatch.LOGGER.info(ImmersivePortalsSablePatch.LOG_PREFIX
                + "crossing anchors of hull {} forgotten ({} plane(s)).", subLevel.getUniqueId(), count);
    }

    /** Drops the hull's in-memory anchors and reloads them from its saved data, as a restart would. */
    public static void simulateReloadForSelfTest(ServerSubLevel subLevel) {
        if (subLevel == null) {
            return;
        }
        HullAnchors hull = SERVER.remove(subLevel.getUniqueId());
        if (hull != null && hull.loaded) {
            save(subLevel, hull);
        }
        HullAnchors reloaded = ensureLoaded(subLevel);
        ImmersivePortalsSablePatch.LOGGER.info(ImmersivePortalsSablePatch.LOG_PREFIX
                        + "crossing anchors of hull {} reloaded from its saved data ({} plane(s)).",
                subLevel.getUniqueId(), reloaded.anchors.size());
    }

    /** Client: installs the planes the server sent for the hull, replacing the client's own guesses. */
    public static void acceptSeeds(UUID hullId, List<SubLevelAnchorSeedPayload.Plane> planes) {
        if (hullId == null || planes == null) {
            return;
        }
        HullAnchors hull = CLIENT.computeIfAbsent(hullId, k -> new HullAnchors());
        synchronized (hull) {
            List<Anchor> next = new ArrayList<>(Math.min(planes.size(), MAX_ANCHORS));
            for (SubLevelAnchorSeedPayload.Plane plane : planes) {
                if (next.size() >= MAX_ANCHORS) {
                    break;
                }
                if (plane == null || plane.dimension() == null || plane.point() == null || plane.keep() == null
                        || plane.keep().length() < 1.0E-9) {
                    continue;
                }
                Anchor existing = find(hull, plane.dimension(), plane.point(), plane.keep());
                boolean crossDimension = existing != null && existing.shape.crossDimension();
                Anchor seeded = new Anchor(plane.dimension(), new AnchoredDoorway(plane.point(), plane.keep().normalize(),
                        plane.axisW(), plane.axisH(), plane.halfW(), plane.halfH(), crossDimension), null);
                if (existing != null) {
                    seeded.engaged = existing.engaged;
                    seeded.seenAtNanos = existing.seenAtNanos;
                    seeded.witness = existing.witness;
                }
                next.add(seeded);
            }
            hull.anchors.clear();
            hull.anchors.addAll(next);
        }
    }

    /**
     * Drops the anchor records of the calling side (the server's on its thread, else the client's).
     * A server hull's records come back from its saved data on the next scan.
     */
    public static void clearAllServerState() {
        if (Thread.currentThread() == serverThread) {
            SERVER.clear();
            serverThread = null;
        } else {
            CLIENT.clear();
        }
    }

    private static Map<UUID, HullAnchors> storeOf(SubLevel subLevel) {
        return subLevel instanceof ServerSubLevel ? SERVER : CLIENT;
    }

    private static Map<UUID, HullAnchors> storeOfThread() {
        return Thread.currentThread() == serverThread ? SERVER : CLIENT;
    }

    /** The record of the plane through {@code point} parallel to {@code normal} in {@code dim}, nearest first. */
    private static Anchor find(HullAnchors hull, ResourceKey<Level> dim, Vec3 point, Vec3 normal) {
        double normalLength = normal.length();
        if (normalLength < 1.0E-9) {
            return null;
        }
        Anchor best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Anchor anchor : hull.anchors) {
            if (!Objects.equals(anchor.dim, dim)) {
                continue;
            }
            AnchoredDoorway shape = anchor.shape;
            if (Math.abs(shape.keep().dot(normal)) / normalLength <= PARALLEL) {
                continue;
            }
            Vec3 offset = point.subtract(shape.point());
            double along = offset.dot(shape.keep());
            if (Math.abs(along) > PLANE_TOLERANCE) {
                continue;
            }
            double inPlane = Math.sqrt(Math.max(0.0, offset.dot(offset) - along * along));
            if (inPlane <= POINT_TOLERANCE && inPlane + Math.abs(along) < bestDistance) {
                best = anchor;
                bestDistance = inPlane + Math.abs(along);
            }
        }
        return best;
    }

    /** Adds a record, dropping the oldest (a never-engaged one first) past {@link #MAX_ANCHORS}. */
    private static void add(HullAnchors hull, Anchor anchor) {
        hull.anchors.add(anchor);
        while (hull.anchors.size() > MAX_ANCHORS) {
            Anchor drop = hull.anchors.stream().filter(a -> !a.engaged && a != anchor).findFirst().orElse(hull.anchors.get(0));
            hull.anchors.remove(drop);
        }
    }

    private static boolean spans(AnchoredDoorway shape, Vector3d[] corners) {
        double[] range = shape.supportRange(corners);
        return range[0] < -FLUSH_MARGIN && range[1] > FLUSH_MARGIN;
    }

    /** Whether the hull is more than {@link #RELEASE_DISTANCE} clear of the doorway (along or beside it). */
    private static boolean clearOf(AnchoredDoorway shape, Vector3d[] corners) {
        double[] range = shape.supportRange(corners);
        if (range[0] > RELEASE_DISTANCE || range[1] < -RELEASE_DISTANCE) {
            return true;
        }
        return shape.hasRect() && !shape.lateralOverlaps(corners, RELEASE_DISTANCE);
    }

    private static void saveAndSend(ServerSubLevel subLevel, HullAnchors hull) {
        save(subLevel, hull);
        List<ServerPlayer> players = new ArrayList<>();
        hull.seededPlayers.clear();
        for (UUID playerId : subLevel.getTrackingPlayers()) {
            ServerPlayer player = playerOf(subLevel, playerId);
            if (player != null) {
                hull.seededPlayers.add(playerId);
                players.add(player);
            }
        }
        if (!players.isEmpty()) {
            send(subLevel, hull, players);
        }
    }

    /** Writes the anchors into the hull's user data: dimension id -> index -> plane. */
    private static void save(ServerSubLevel subLevel, HullAnchors hull) {
        try {
            CompoundTag userData = subLevel.getUserDataTag();
            if (userData == null) {
                userData = new CompoundTag();
            }
            List<Anchor> anchors = List.copyOf(hull.anchors);
            if (anchors.isEmpty()) {
                userData.remove(PERSIST_KEY);
            } else {
                Map<String, CompoundTag> byDim = new HashMap<>();
                for (int i = 0; i < anchors.size(); i++) {
                    Anchor anchor = anchors.get(i);
                    AnchoredDoorway shape = anchor.shape;
                    CompoundTag entry = new CompoundTag();
                    putVec(entry, "p", shape.point());
                    putVec(entry, "k", shape.keep());
                    if (shape.hasRect()) {
                        putVec(entry, "w", shape.axisW());
                        putVec(entry, "h", shape.axisH());
                        entry.putDouble("hw", shape.halfW());
                        entry.putDouble("hh", shape.halfH());
                    }
                    entry.putInt("flags", (shape.crossDimension() ? 1 : 0) | (anchor.engaged ? 2 : 0));
                    entry.putInt("partner", anchor.partner == null ? -1 : anchors.indexOf(anchor.partner));
                    byDim.computeIfAbsent(anchor.dim.location().toString(), k -> new CompoundTag()).put(String.valueOf(i), entry);
                }
                CompoundTag root = new CompoundTag();
                byDim.forEach(root::put);
                userData.put(PERSIST_KEY, root);
            }
            subLevel.setUserDataTag(userData);
            hull.owner = new WeakReference<>(subLevel);
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.warn(ImmersivePortalsSablePatch.LOG_PREFIX
                    + "could not save the crossing anchors of sub-level {}.", subLevel.getUniqueId(), t);
        }
    }

    private static void load(ServerSubLevel subLevel, HullAnchors hull) {
        try {
            CompoundTag userData = subLevel.getUserDataTag();
            if (userData == null || !userData.contains(PERSIST_KEY)) {
                return;
            }
            CompoundTag root = userData.getCompound(PERSIST_KEY);
            Map<Integer, Anchor> byIndex = new HashMap<>();
            Map<Integer, Integer> partners = new HashMap<>();
            Map<Integer, AnchoredDoorway> shapes = new HashMap<>();
            Map<Integer, ResourceKey<Level>> dims = new HashMap<>();
            Map<Integer, Integer> flags = new HashMap<>();
            for (String dimId : root.getAllKeys()) {
                ResourceKey<Level> dim = dimensionNamed(subLevel.getLevel(), dimId);
                if (dim == null) {
                    continue;
                }
                CompoundTag entries = root.getCompound(dimId);
                for (String key : entries.getAllKeys()) {
                    CompoundTag entry = entries.getCompound(key);
                    int index = Integer.parseInt(key);
                    int entryFlags = entry.getInt("flags");
                    Vec3 keep = getVec(entry, "k");
                    if (keep.length() < 1.0E-9) {
                        continue;
                    }
                    boolean rect = entry.contains("hw");
                    shapes.put(index, new AnchoredDoorway(getVec(entry, "p"), keep.normalize(), rect ? getVec(entry, "w") : null,
                            rect ? getVec(entry, "h") : null, rect ? entry.getDouble("hw") : 0.0, rect ? entry.getDouble("hh") : 0.0,
                            (entryFlags & 1) != 0));
                    dims.put(index, dim);
                    flags.put(index, entryFlags);
                    partners.put(index, entry.getInt("partner"));
                }
            }
            List<Integer> order = new ArrayList<>(shapes.keySet());
            order.sort(Comparator.naturalOrder());
            for (int index : order) {
                Anchor partner = byIndex.get(partners.get(index));
                Anchor anchor = new Anchor(dims.get(index), shapes.get(index), partner);
                anchor.engaged = (flags.get(index) & 2) != 0;
                byIndex.put(index, anchor);
                add(hull, anchor);
            }
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.warn(ImmersivePortalsSablePatch.LOG_PREFIX
                    + "could not read the saved crossing anchors of sub-level {}.", subLevel.getUniqueId(), t);
        }
    }

    private static ResourceKey<Level> dimensionNamed(ServerLevel level, String id) {
        if (level == null) {
            return null;
        }
        if (level.dimension().location().toString().equals(id)) {
            return level.dimension();
        }
        for (ServerLevel other : level.getServer().getAllLevels()) {
            if (other.dimension().location().toString().equals(id)) {
                return other.dimension();
            }
        }
        return null;
    }

    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        tag.putDouble(key + "X", v.x);
        tag.putDouble(key + "Y", v.y);
        tag.putDouble(key + "Z", v.z);
    }

    private static Vec3 getVec(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }

    private static ServerPlayer playerOf(ServerSubLevel subLevel, UUID playerId) {
        try {
            ServerLevel level = subLevel.getLevel();
            return level == null ? null : level.getServer().getPlayerList().getPlayer(playerId);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Sends the hull's planes (at most 16) to {@code players}. */
    private static void send(ServerSubLevel subLevel, HullAnchors hull, List<ServerPlayer> players) {
        List<SubLevelAnchorSeedPayload.Plane> planes = new ArrayList<>();
        for (Anchor anchor : hull.anchors) {
            if (planes.size() >= MAX_ANCHORS) {
                break;
            }
            AnchoredDoorway shape = anchor.shape;
            boolean rect = shape.hasRect();
            planes.add(new SubLevelAnchorSeedPayload.Plane(anchor.dim, shape.point(), shape.keep(), rect ? shape.axisW() : null,
                    rect ? shape.axisH() : null, rect ? shape.halfW() : 0.0, rect ? shape.halfH() : 0.0));
        }
        SubLevelAnchorSeedPayload payload = new SubLevelAnchorSeedPayload(subLevel.getUniqueId(), List.copyOf(planes));
        for (ServerPlayer player : players) {
            try {
                PacketDistributor.sendToPlayer(player, payload);
            } catch (Throwable t) {
                ImmersivePortalsSablePatch.LOGGER.warn(ImmersivePortalsSablePatch.LOG_PREFIX
                        + "could not send the crossing anchors of sub-level {}.", subLevel.getUniqueId(), t);
            }
        }
    }
}
