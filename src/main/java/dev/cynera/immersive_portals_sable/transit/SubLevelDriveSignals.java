package dev.cynera.immersive_portals_sable.transit;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side "a player is actively driving this sub-level" signals.
 *
 * <ul>
 *   <li>{@link #noteStaffDrag}: the sub-level is being dragged by a staff.</li>
 *   <li>{@link #noteContentEdit}: the sub-level's content was just edited.</li>
 * </ul>
 *
 * <p>Each signal is bounded in time: it expires after its fresh window, so a hull nobody touches
 * again stops counting as driven.</p>
 */
public final class SubLevelDriveSignals {

    /** A {@link #noteStaffDrag} stamp counts as "actively driven" for this window. */
    private static final long STAFF_DRAG_FRESH_NANOS = 500_000_000L; // 0.5 s

    /** A {@link #noteContentEdit} stamp counts as a recent edit for this window. */
    private static final long CONTENT_EDIT_FRESH_NANOS = 3_000_000_000L; // 3 s

    /** Stamps older than this are dropped when a table is pruned. */
    private static final long STALE_NANOS = 60_000_000_000L; // 60 s

    /** Table size above which {@link #stamp} prunes stale entries. */
    private static final int SOFT_CAP = 256;

    /** hull → last staff-drag stamp. */
    private static final Map<UUID, Long> STAFF_DRAG = new ConcurrentHashMap<>();

    /** hull → last content-edit stamp. Absent or expired ⇒ no. */
    private static final Map<UUID, Long> CONTENT_EDIT = new ConcurrentHashMap<>();

    private SubLevelDriveSignals() {}

    /** Stamp "{@code hullId} was just dragged". Ignores {@code null}. */
    public static void noteStaffDrag(UUID hullId) {
        if (hullId == null) {
            return;
        }
        stamp(STAFF_DRAG, hullId);
    }

    /** Stamp "{@code hullId} just had its content edited". Ignores {@code null}. */
    public static void noteContentEdit(UUID hullId) {
        if (hullId == null) {
            return;
        }
        stamp(CONTENT_EDIT, hullId);
    }

    /** True iff {@code hullId} has been dragged within {@link #STAFF_DRAG_FRESH_NANOS}. */
    public static boolean staffDraggedRecently(UUID hullId) {
        return fresh(STAFF_DRAG.get(hullId), STAFF_DRAG_FRESH_NANOS);
    }

    /** True iff {@code hullId} had a content edit within {@link #CONTENT_EDIT_FRESH_NANOS}. */
    public static boolean editedRecently(UUID hullId) {
        return fresh(CONTENT_EDIT.get(hullId), CONTENT_EDIT_FRESH_NANOS);
    }

    /**
     * True iff {@code subLevel} was dragged recently, a player in {@code level} is contained in it,
     * or — when it had no recent content edit — a player in {@code level} tracks or rides it.
     */
    public static boolean isActivelyDriven(ServerLevel level, ServerSubLevel subLevel) {
        final UUID id = subLevel.getUniqueId();
        if (staffDraggedRecently(id)) {
            return true;
        }
        final SableCompanion sable = SableCompanion.INSTANCE;
        final boolean edited = editedRecently(id);
        for (ServerPlayer player : level.players()) {
            try {
                if (sable.getContaining(player) == subLevel) {
                    return true; // standing inside / on the hull right now
                }
                // A recent content edit disables the tracking/riding signal.
                if (!edited && sable.getTrackingOrVehicleSubLevel(player) == subLevel) {
                    return true; // riding/tracking this hull
                }
            } catch (Throwable ignored) {
                // A failing lookup counts as "not contacted" for this player.
            }
        }
        return false;
    }

    /** Drop every signal. */
    public static void clearAll() {
        STAFF_DRAG.clear();
        CONTENT_EDIT.clear();
    }

    private static void stamp(Map<UUID, Long> map, UUID hullId) {
        final long now = System.nanoTime();
        map.put(hullId, now);
        // Prune only once the table exceeds SOFT_CAP; readers already treat expired stamps as absent.
        if (map.size() > SOFT_CAP) {
            map.values().removeIf(seen -> now - seen > STALE_NANOS);
        }
    }

    private static boolean fresh(Long stamped, long freshNanos) {
        return stamped != null && System.nanoTime() - stamped <= freshNanos;
    }
}
