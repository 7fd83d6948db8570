package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Replays the queued forces a hull had when it arrived through a portal, so
 * its first physics step after the arrival is not taken unforced.
 */
import org.joml.Vector3d;

public final class SubLevelArrivalForces
{
    private record Lost(
        ForceGroup group,
        Vector3d force,
        Vector3d torque
    )
    {
    }

    /** Armed hulls; weakly keyed so unloaded hulls drop out. */
    private static final Map<ServerSubLevel, Arrival> ARRIVALS = Collections.synchronizedMap(
        new WeakHashMap<ServerSubLevel, Arrival>()
    );

    private static final class Arrival
    {
        /** Forces captured on the first call after arming; {@code null} until then. */
        List<Lost> lost;
    }

    private static boolean warned;

    private SubLevelArrivalForces()
    {
    }

    /** Arms the replay for a hull that just arrived. */
    static void arm(final ServerSubLevel arrived)
    {
        ARRIVALS.put(arrived, new Arrival());
    }

    /**
     * Called before the hull's queued forces are applied. The first call after
     * {@link #arm} captures the non-zero queued forces; the next one replays
     * them and disarms. A no-op for hulls that are not armed.
     */
    public static void beforeQueuedForces(final ServerSubLevel hull)
    {
        if (ARRIVALS.isEmpty())
        {
            return;
        }
        final Arrival arrival = ARRIVALS.get(hull);
        if (arrival == null)
        {
            return;
        }
        try
        {
            final Object2ObjectMap<ForceGroup, QueuedForceGroup> queued = hull.getQueuedForceGroups();
            if (arrival.lost == null)
            {
                // Capture only; the hull stays armed for the replay.
                arrival.lost = new ArrayList<>();
                if (queued != null)
                {
                    for (final var e : queued.entrySet())
                    {
                        final ForceTotal total = e.getValue().getForceTotal();
                        final Vector3d force = new Vector3d(total.getLocalForce());
                        final Vector3d torque = new Vector3d(total.getLocalTorque());
                        if (force.lengthSquared() > 0.0 || torque.lengthSquared() > 0.0)
                        {
                            arrival.lost.add(new Lost(e.getKey(), force, torque));
                        }
                    }
                }
                return;
            }
            ARRIVALS.remove(hull);
            for (final Lost replay : arrival.lost)
            {
                hull.getOrCreateQueuedForceGroup(replay.group()).getForceTotal()
                    .applyLinearAndAngularImpulse(replay.force(), replay.torque());
            }
            if (!arrival.lost.isEmpty())
            {
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] arrival of {}: replayed {} force group(s) its first physics substep could not take.",
                    hull.getUniqueId(),
                    arrival.lost.size()
                );
            }
        }
        catch (final Throwable t)
        {
            ARRIVALS.remove(hull);
            if (!warned)
            {
                warned = true;
                ImmersivePortalsSablePatch.LOGGER.warn(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] could not replay an arriving hull's first forces (reported once; it dips slightly after cross-dimension crossings).",
                    t
                );
            }
        }
    }
}
