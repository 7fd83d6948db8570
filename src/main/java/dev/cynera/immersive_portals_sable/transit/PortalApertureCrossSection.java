/*
 * Tests how a hull, given as corner points or as two samples of position and orientation, meets a
 * portal, working in the portal's frame of origin, normal, axisW and axisH. One check compares the
 * two samples to decide whether the hull moved nearly straight along the normal without turning.
 * The other two cut the corner set with the portal plane. Each corner gets a signed depth along
 * the normal, and corners close to the plane plus the crossing points of pairs on opposite sides
 * are projected onto axisW and axisH. The resulting bounds are then either tested against the
 * aperture or returned. The methods keep no shared state.
 */
package dev.cynera.immersive_portals_sable.transit;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Geometry of a hull against a portal's plane and aperture, measured in the
 * portal's own frame ({@code axisW} / {@code axisH} / normal).
 */
public final class PortalApertureCrossSection
{
    /** Movement below this is treated as standing still. */
    private static final double MOTION_EPSILON = 0.01;

    /** Minimum share of the movement that must run along the portal normal. */
    private static final double STRAIGHTNESS = 0.85;

    /**
     * Whether the hull moved nearly straight through the portal without
     * turning between the two samples.
     */
    public static boolean crossingIsLaterallyExact(
        final Portal portal,
        final Vector3dc position,
        final Vector3dc lastPosition,
        final Quaterniondc orientation,
        final Quaterniondc lastOrientation
    )
    {
        // Rotation between the two orientations, folded into [0, pi].
        final double rawAngle = new Quaterniond(lastOrientation)
            .conjugate()
            .mul(new Quaterniond(orientation))
            .angle();
        // angle() can report a turn above pi that is physically the shorter turn the other way.
        // Folding maps, say, 6.2 rad to about 0.083 rad, so near-identity orientations are not
        // rejected for their representation.
        final double rotation = Math.min(rawAngle, 2 * Math.PI - rawAngle);
        // ROTATION_EPSILON is declared below this method, but as a static final constant it is
        // already set here; 0.026 rad is roughly one and a half degrees.
        if (rotation > ROTATION_EPSILON)
        {
            return false;
        }
        // The movement is the raw difference between the two sampled positions, not scaled by any
        // time step.
        final double mx = position.x() - lastPosition.x();
        final double my = position.y() - lastPosition.y();
        final double mz = position.z() - lastPosition.z();
        final double speed = Math.sqrt(mx * mx + my * my + mz * mz);
        // A hull that barely moved gives no usable direction, so it counts as exact rather than
        // failing the straightness test below.
        if (speed < MOTION_EPSILON)
        {
            return true;
        }
        final Vec3 normal = portal.getNormal();
        // Absolute value, so moving through the plane from either side passes. Example: with
        // normal (1, 0, 0) and movement (0.1, 0, 0.05), speed is about 0.1118, along is 0.1, and
        // 0.1 >= 0.85 * 0.1118 ≈ 0.095 gives true.
        final double along = Math.abs(mx * normal.x + my * normal.y + mz * normal.z);
        return along >= STRAIGHTNESS * speed;
    }

    /** Largest rotation, in radians, for a crossing to count as exact. */
    private static final double ROTATION_EPSILON = 0.026;

    /**
     * Whether the hull's cut through the portal plane overlaps the portal's
     * aperture, widened by {@code apertureSlack}.
     */
    public static boolean overlapsAperture(
        final Portal portal,
        final Vector3d[] corners,
        final double apertureSlack,
        final double planeSlack
    )
    {
        final Vec3 normal = portal.getNormal();
        final Vec3 origin = portal.getOriginPos();
        final Vec3 axisW = portal.getAxisW();
        final Vec3 axisH = portal.getAxisH();
        // The slack widens each side of the aperture. Example: width 2 with slack 0.25 gives
        // halfWidth 1.25, so a cut spanning w in [1.3, 2] still misses.
        final double halfWidth = portal.getWidth() / 2.0 + apertureSlack;
        final double halfHeight = portal.getHeight() / 2.0 + apertureSlack;

        // The bounds start inverted so that the first projected point sets them. -Double.MAX_VALUE
        // is used because Double.MIN_VALUE is the smallest positive double, not the most negative.
        double minW = Double.MAX_VALUE;
        double maxW = -Double.MAX_VALUE;
        double minH = Double.MAX_VALUE;
        double maxH = -Double.MAX_VALUE;
        boolean any = false;
        // Depths are computed once up front, because the pair loop below reads each of them many
        // times.
        final double[] signedDepth = new double[corners.length];
        for (int i = 0; i < corners.length; i++)
        {
            final Vector3d c = corners[i];
            signedDepth[i] = (c.x - origin.x) * normal.x
                + (c.y - origin.y) * normal.y
                + (c.z - origin.z) * normal.z;
        }
        // Corners within planeSlack of the plane count directly.
        for (int i = 0; i < corners.length; i++)
        {
            final double depth = signedDepth[i];
            // Corners farther than planeSlack from the plane add nothing here, but they can still
            // contribute through the pair loop if the plane lies between them.
            if (Math.abs(depth) > planeSlack)
            {
                continue;
            }
            final Vector3d c = corners[i];
            final double ox = c.x - origin.x;
            final double oy = c.y - origin.y;
            final double oz = c.z - origin.z;
            final double w = ox * axisW.x + oy * axisW.y + oz * axisW.z;
            final double h = ox * axisH.x + oy * axisH.y + oz * axisH.z;
            minW = Math.min(minW, w);
            maxW = Math.max(maxW, w);
            minH = Math.min(minH, h);
            maxH = Math.max(maxH, h);
            any = true;
        }
        // Corner pairs on opposite sides of the plane contribute the point
        // where the line between them meets it.
        for (int i = 0; i < corners.length; i++)
        {
            // Every pair is tested, not just box edges, so the corners need no particular order or
            // edge list.
            for (int j = i + 1; j < corners.length; j++)
            {
                final double ai = signedDepth[i];
                final double bj = signedDepth[j];
                // Strict signs skip pairs where either depth is exactly zero, which also keeps the
                // divisor below from being zero. Corners lying on the plane are covered by the
                // first loop.
                if (!((ai < 0 && bj > 0) || (ai > 0 && bj < 0)))
                {
                    continue;
                }

                // t is the fraction of the way from a to b where the depth reaches zero. Example:
                // depths -1 and 3 give t = -1 / -4 = 0.25, a quarter of the way from a.
                final double t = ai / (ai - bj);
                final Vector3d a = corners[i];
                final Vector3d b = corners[j];
                final double px = a.x + t * (b.x - a.x) - origin.x;
                final double py = a.y + t * (b.y - a.y) - origin.y;
                final double pz = a.z + t * (b.z - a.z) - origin.z;
                final double w = px * axisW.x + py * axisW.y + pz * axisW.z;
                final double h = px * axisH.x + py * axisH.y + pz * axisH.z;
                minW = Math.min(minW, w);
                maxW = Math.max(maxW, w);
                minH = Math.min(minH, h);
                maxH = Math.max(maxH, h);
                any = true;
            }
        }
        // Strict comparisons mean a cut that only touches the widened aperture edge does not
        // count. An empty corner array leaves any false, so the result is false.
        return any
            && maxW > -halfWidth && minW < halfWidth
            && maxH > -halfHeight && minH < halfHeight;
    }

    /**
     * Extents {@code {minW, maxW, minH, maxH}} of the hull's cut through the
     * portal plane, or {@code null} if it does not reach the plane.
     */
    public static double[] crossSectionExtents(
        final Portal portal,
        final Vector3d[] corners,
        final double planeSlack
    )
    {
        // Same projection as overlapsAperture, but with no aperture slack, returning the raw
        // bounds instead of testing them.
        final Vec3 normal = portal.getNormal();
        final Vec3 origin = portal.getOriginPos();
        final Vec3 axisW = portal.getAxisW();
        final Vec3 axisH = portal.getAxisH();

        double minW = Double.MAX_VALUE;
        double maxW = -Double.MAX_VALUE;
        double minH = Double.MAX_VALUE;
        double maxH = -Double.MAX_VALUE;
        boolean any = false;

        final double[] signedDepth = new double[corners.length];
        for (int i = 0; i < corners.length; i++)
        {
            final Vector3d c = corners[i];
            signedDepth[i] = (c.x - origin.x) * normal.x
                + (c.y - origin.y) * normal.y
                + (c.z - origin.z) * normal.z;
        }

        for (int i = 0; i < corners.length; i++)
        {
            // Only corners within planeSlack of the plane are projected directly.
            if (Math.abs(signedDepth[i]) > planeSlack)
            {
                continue;
            }
            final Vector3d c = corners[i];
            final double ox = c.x - origin.x;
            final double oy = c.y - origin.y;
            final double oz = c.z - origin.z;
            final double w = ox * axisW.x + oy * axisW.y + oz * axisW.z;
            final double h = ox * axisH.x + oy * axisH.y + oz * axisH.z;
            minW = Math.min(minW, w);
            maxW = Math.max(maxW, w);
            minH = Math.min(minH, h);
            maxH = Math.max(maxH, h);
            any = true;
        }

        for (int i = 0; i < corners.length; i++)
        {
            for (int j = i + 1; j < corners.length; j++)
            {
                final double ai = signedDepth[i];
                final double bj = signedDepth[j];
                // As above, only pairs on strictly opposite sides give a crossing point.
                if (!((ai < 0 && bj > 0) || (ai > 0 && bj < 0)))
                {
                    continue;
                }

                final double t = ai / (ai - bj);
                final Vector3d a = corners[i];
                final Vector3d b = corners[j];
                final double px = a.x + t * (b.x - a.x) - origin.x;
                final double py = a.y + t * (b.y - a.y) - origin.y;
                final double pz = a.z + t * (b.z - a.z) - origin.z;
                final double w = px * axisW.x + py * axisW.y + pz * axisW.z;
                final double h = px * axisH.x + py * axisH.y + pz * axisH.z;
                minW = Math.min(minW, w);
                maxW = Math.max(maxW, w);
                minH = Math.min(minH, h);
                maxH = Math.max(maxH, h);
                any = true;
            }
        }

        // Returns null when no corner is near the plane and no pair straddles it, including when
        // the corner array is empty.
        return any ? new double[]{ minW, maxW, minH, maxH } : null;
    }
}
