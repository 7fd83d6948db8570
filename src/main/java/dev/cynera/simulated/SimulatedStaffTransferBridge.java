package dev.cynera.simulated;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

/**
 * Carries a physics-staff lock across a sub-level's dimension change. The lock
 * is held by a dimension's {@code PhysicsStaffServerHandler}, so without this a
 * sub-level that crossed out of its origin dimension would leave its lock behind
 * in the origin handler.
 *
 * <p>The lock is moved (not copied): removed from the origin's handler and set
 * on the destination dimension's handler for the transferred hull's UUID.
 *
 * <p>With Simulated absent {@code present} is false and {@link #migrateLocks}
 * is a no-op. Failures warn once instead of propagating.
 */
public final class SimulatedStaffTransferBridge {

    /** resolved lazily on first call. */
    private static Boolean present;
    private static boolean warned;

    private SimulatedStaffTransferBridge() {
    }

    public static void migrateLocks(final ServerLevel originLevel,
                                    final ServerSubLevel origin,
                                    final ServerSubLevel transferred) {
        if (present == null) {
            present = ModList.get() != null && ModList.get().isLoaded("simulated");
        }
        if (!present || originLevel == null || origin == null || transferred == null) {
            return;
        }
        try {
            Inner.migrate(originLevel, origin, transferred);
        } catch (final Throwable throwable) {
            if (!warned) {
                warned = true;
                ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] staff lock migration failed (reported once; locks will strand in the origin dimension on crossings).",
                        throwable);
            }
        }
    }

    /** Only loaded once Simulated is present, keeping the direct staff-handler reference safe. */
    private static final class Inner {
        static void migrate(final ServerLevel originLevel,
                            final ServerSubLevel origin,
                            final ServerSubLevel transferred) {
            final PhysicsStaffServerHandler from = PhysicsStaffServerHandler.get(originLevel);
            if (!from.isLocked(origin)) {
                return;
            }
            from.removeLock(origin);

            final PhysicsStaffServerHandler to = PhysicsStaffServerHandler.get(transferred.getLevel());
            if (!to.isLocked(transferred)) {
                to.toggleLock(transferred.getUniqueId());
            }
            ImmersivePortalsSablePatch.EVENTS.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] staff lock carried across the crossing of {} into {}.",
                    transferred.getUniqueId(), transferred.getLevel().dimension().location());
        }
    }
}
