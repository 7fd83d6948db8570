package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import qouteall.imm_ptl.core.network.PacketRedirection;

/**
 * Sends a sub-level's sync packets to a viewer redirected into the sub-level's home dimension
 * through Immersive Portals' {@link PacketRedirection}.
 *
 * <p>Escape hatch: {@code CYNERA_CROSSDIM_LEGACY}</p>
 */
public final class SubLevelHomeContainerSync {
    private static final boolean LEGACY = System.getenv("CYNERA_CROSSDIM_LEGACY") != null;

    private SubLevelHomeContainerSync() {}

    public static boolean enabled() {
        return !LEGACY;
    }

    /**
     * Runs {@code send} with its packets force-redirected into {@code home}. When the viewer is
     * already in {@code home}, an argument is {@code null}, or under {@link #LEGACY}, it runs
     * unwrapped. If the redirect fails, the packets are sent unredirected.
     */
    public static void intoHomeDimension(ServerLevel home, ServerPlayer viewer, Runnable send) {
        if (!enabled() || home == null || viewer == null || viewer.level() == home) {
            send.run();
            return;
        }
        boolean[] started = {false};
        try {
            PacketRedirection.withForceRedirect(home, () -> {
                started[0] = true;
                send.run();
            });
        } catch (Throwable t) {
            if (started[0]) {
                throw t;
            }
            ImmersivePortalsSablePatch.LOGGER.error(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] failed to redirect a sub-level sync into {} for {}"
                            + " - sending it unredirected.", home.dimension().location(), viewer.getScoreboardName(), t);
            send.run();
        }
    }
}
