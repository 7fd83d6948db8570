package dev.cynera.immersive_portals_sable.transit;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Latched doorway-straddle test: once a hull has been seen straddling a portal, later readings
 * are evaluated with {@link #EXIT_MARGIN} slack so a small numerical flicker across the plane
 * does not drop the latch. A reading outside the margin clears it.
 */
public final class SubLevelStraddleLatch {

    /**
     * Hysteresis slack, in blocks, applied to both the plane test and the aperture test once a
     * doorway is latched.
     */
    public static final double EXIT_MARGIN = 0.75;

    /** Age (ns) after which a latch entry is swept when the maps are pruned. */
    private static final long STICKY_STALE_NANOS = 30_000_000_000L;

    /** Per hull id: portal id to the time (ns) it was last seen straddling. */
    private final Map<UUID, Map<UUID, Long>> sticky = new ConcurrentHashMap<>();

    /**
     * Whether the hull straddles {@code portal}, evaluated with slack when the portal is already
     * latched for this hull. Records or clears the latch accordingly.
     */
    public boolean straddlesLatched(UUID hullId, Portal portal, Vector3d[] corners) {
        Map<UUID, Long> latches = sticky.computeIfAbsent(hullId, id -> new ConcurrentHashMap<>());
        boolean latched = latches.containsKey(portal.getUUID());
        boolean straddling = spans(portal, corners, latched);
        long now = System.nanoTime();
        if (straddling) {
            latches.put(portal.getUUID(), now);
        } else {
            latches.remove(portal.getUUID());
        }
        // Bound memory: sweep stale entries of a busy hull, and empty hulls once the map grows.
        if (latches.size() > 8) {
            latches.values().removeIf(seen -> now - seen > STICKY_STALE_NANOS);
        }
        if (sticky.size() > 64) {
            sticky.values().removeIf(perHull -> {
                perHull.values().removeIf(seen -> now - seen > STICKY_STALE_NANOS);
                return perHull.isEmpty();
            });
        }
        return straddling;
    }

    /** Drops every latch. */
    public void clear() {
        sticky.clear();
    }

    /** The portals latched for a hull whose last straddle reading is at most {@code maxAgeNanos} old. */
    public Set<UUID> latchedPortals(UUID hullId, long maxAgeNanos) {
        Map<UUID, Long> latches = sticky.get(hullId);
        if (latches == null || latches.isEmpty()) {
            return Set.of();
        }
        long now = System.nanoTime();
        Set<UUID> live = null;
        for (Map.Entry<UUID, Long> entry : latches.entrySet()) {
            if (now - entry.getValue() <= maxAgeNanos) {
                if (live == null) {
                    live = new HashSet<>(4);
                }
                live.add(entry.getKey());
            }
        }
        return live == null ? Set.of() : live;
    }

    /**
     * True when the hull's sampled {@code corners} cut the plane of {@code portal} and overlap
     * its aperture: strictly on both sides of the plane normally, or within
     * {@link #EXIT_MARGIN} of it for a latched doorway, which also widens the aperture test.
     */
    public static boolean spans(Portal portal, Vector3d[] corners, boolean latched) {
        Vec3 normal = portal.getNormal();
        Vec3 origin = portal.getOriginPos();
        double slack = latched ? EXIT_MARGIN : 0.0;
        double minDistance = Double.MAX_VALUE;
        double maxDistance = -Double.MAX_VALUE;
        for (Vector3d corner : corners) {
            double distance =
                    (corner.x - origin.x) * normal.x
                            + (corner.y - origin.y) * normal.y
                            + (corner.z - origin.z) * normal.z;
            minDistance = Math.min(minDistance, distance);
            maxDistance = Math.max(maxDistance, distance);
        }
        // Fresh: strictly spans the plane. Latched: reaches within EXIT_MARGIN of it on both sides.
        boolean spansPlane = latched
                ? minDistance < EXIT_MARGIN && maxDistance > -EXIT_MARGIN
                : minDistance < -0.05 && maxDistance > 0.05;
        return spansPlane
                && PortalApertureCrossSection.overlapsAperture(portal, corners, slack, latched ? EXIT_MARGIN : 0.05);
    }
}
