package dev.cynera.aeronautics;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * A per-sub-level height offset for the air pressure its balloons read, carried across portal
 * crossings so a hull reads the same pressure after a jump as before it. Persisted in the
 * sub-level's user data.
 */
public final class AeronauticsLiftTrim {
    /** The hull's persisted trim (sub-level user data key). */
    private static final String PERSIST_KEY = "micimmptl:lift_altitude_trim";

    private static final double THIN_AIR = 0.05;

    /** How far the matching-pressure search reaches, and the bound every trim is clamped to. */
    private static final double SEARCH_REACH = 1024;

    /** Hull id -> trim. */
    private static final Map<UUID, Double> TRIM = new ConcurrentHashMap<>();

    /** Set by the first {@link #shift}; until then {@link #applied} reads 0. */
    private static volatile boolean applying;

    private AeronauticsLiftTrim() {
    }

    /** The hull's trim in blocks; 0 when none was ever carried. */
    public static double of(ServerSubLevel hull) {
        UUID id = hull.getUniqueId();
        Double known = TRIM.get(id);
        if (known != null) {
            return known;
        }
        double stored = 0;
        try {
            CompoundTag userData = hull.getUserDataTag();
            if (userData != null && userData.contains(PERSIST_KEY, Tag.TAG_DOUBLE)) {
                stored = sane(userData.getDouble(PERSIST_KEY));
            }
        } catch (Throwable ignored) {
            stored = 0;
        }
        TRIM.put(id, stored);
        return stored;
    }

    /**
     * The trim to add to a balloon's height when reading its pressure — 0 before any
     * {@link #shift}, and whenever balloon lift continuity is disabled.
     */
    public static double applied(ServerSubLevel hull) {
        return applying && CyneRaConfig.balloonLiftContinuity() ? of(hull) : 0.0;
    }

    /** {@code height} plus the hull's trim, unless the hull is null or continuity is disabled. */
    public static double shift(ServerSubLevel hull, double height) {
        applying = true;
        return hull != null && CyneRaConfig.balloonLiftContinuity()
                ? height + of(hull)
                : height;
    }

    /**
     * Carry the pressure across a jump: finds the height near {@code heightAfter} in the
     * arriving hull's level whose pressure matches the one read at {@code heightBefore +
     * offsetBefore} in {@code from}, persists the difference as the new trim and returns it.
     * With continuity disabled nothing changes and the current trim is returned.
     */
    public static double carry(
            ServerLevel from,
            double heightBefore,
            double offsetBefore,
            ServerSubLevel arrived,
            double heightAfter
    ) {
        if (!CyneRaConfig.balloonLiftContinuity()) {
            return of(arrived);
        }
        ServerLevel to = arrived.getLevel();
        double before = pressure(from, heightBefore + offsetBefore);
        double untrimmed = pressure(to, heightAfter);
        // Below THIN_AIR, or when no matching height is found, no trim is carried.
        double offset = 0;
        if (before >= THIN_AIR) {
            double matching = heightWithPressure(to, before, heightAfter);
            if (!Double.isNaN(matching)) {
                offset = sane(matching - heightAfter);
            }
        }
        set(arrived, offset);
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] air "
                        + "pressure of {} across the portal: {} at y {} in {} -> {} at y {} in "
                        + "{} untrimmed; its balloons now read {} block(s) {} ({}).",
                arrived.getUniqueId(),
                String.format(Locale.ROOT, "%.3f", before),
                String.format(Locale.ROOT, "%.1f", heightBefore),
                from.dimension().location(),
                String.format(Locale.ROOT, "%.3f", untrimmed),
                String.format(Locale.ROOT, "%.1f", heightAfter),
                to.dimension().location(),
                String.format(Locale.ROOT, "%.1f", Math.abs(offset)),
                offset < 0 ? "lower" : "higher",
                String.format(
                        Locale.ROOT,
                        "%.3f",
                        pressure(to, heightAfter + offset)
                )
        );
        return offset;
    }

    /** The air pressure of {@code level} at {@code height}. */
    private static double pressure(ServerLevel level, double height) {
        return DimensionPhysicsData.getAirPressure(
                level,
                new Vector3d(0, height, 0)
        );
    }

    /**
     * The height whose {@link #pressure} is {@code wanted}, searched within {@link
     * #SEARCH_REACH} of {@code near}, or NaN if none is found. Steps outward from {@code near}
     * in both directions and bisects the first step whose ends straddle the target, so the
     * nearest crossing wins.
     */
    private static double heightWithPressure(ServerLevel level, double wanted, double near) {
        double here = pressure(level, near) - wanted;
        if (Math.abs(here) < 1e-6) {
            return near;
        }
        double step = 4;
        for (double reach = step; reach <= SEARCH_REACH; reach += step) {
            for (double direction : new double[]{-1, 1}) {
                double outer = near + direction * reach;
                double inner = outer - direction * step;
                double atOuter = pressure(level, outer) - wanted;
                double atInner = pressure(level, inner) - wanted;
                if (atOuter == 0) {
                    return outer;
                }
                if ((atOuter > 0) != (atInner > 0)) {
                    double low = inner;
                    double high = outer;
                    double atLow = atInner;
                    for (int iteration = 0; iteration < 40; iteration++) {
                        double middle = (low + high) * 0.5;
                        double atMiddle = pressure(level, middle) - wanted;
                        if ((atMiddle > 0) == (atLow > 0)) {
                            low = middle;
                            atLow = atMiddle;
                        } else {
                            high = middle;
                        }
                    }
                    return (low + high) * 0.5;
                }
            }
        }
        return Double.NaN;
    }

    private static void set(ServerSubLevel hull, double offset) {
        TRIM.put(hull.getUniqueId(), offset);
        try {
            CompoundTag userData = hull.getUserDataTag();
            if (userData == null) {
                userData = new CompoundTag();
            }
            if (Math.abs(offset) < 0.001) {
                userData.remove(PERSIST_KEY);
            } else {
                userData.putDouble(PERSIST_KEY, offset);
            }
            hull.setUserDataTag(userData);
        } catch (Throwable t) {
            // The in-memory trim stays set even if persisting it fails.
            dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch.LOGGER.warn(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] could "
                            + "not persist the air pressure trim of sub-level {}.",
                    hull.getUniqueId(),
                    t
            );
        }
    }

    private static double sane(double offset) {
        return Double.isFinite(offset) ? Math.clamp(offset, -SEARCH_REACH, SEARCH_REACH) : 0;
    }

    /** Forget the in-memory trims; the persisted tags are left alone. */
    public static void clear() {
        TRIM.clear();
    }
}
