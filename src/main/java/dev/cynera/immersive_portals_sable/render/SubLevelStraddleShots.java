/*
 * Captures debug screenshots while a vehicle straddles a portal, hooked to the client tick only
 * when the environment variable is present. Each tick it scans the current level's sub-levels and
 * takes the first one that is not removed and that SubLevelStraddle reports as crossing a portal
 * at its render pose. Three static fields carry state between ticks: whether the previous tick was
 * straddling, how many shots this straddle has taken, and whether it has been announced.
 */
package dev.cynera.immersive_portals_sable.render;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Debug screenshots of a vehicle straddling a portal, enabled by the
 * {@code CYNERA_STRADDLE_SHOTS} environment variable. Each new straddle captures one
 * screenshot per client tick, up to a fixed count.
 */
public final class SubLevelStraddleShots {
    private static final String ENV = "CYNERA_STRADDLE_SHOTS";

    private static int shots;
    private static boolean announced;
    private static boolean straddlingLastTick;

    private SubLevelStraddleShots() {
    }

    public static void registerIfRequested() {
        String requested = System.getenv(ENV);
        // Presence alone enables capture; the value is never read.
        if (requested == null) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(SubLevelStraddleShots::onClientTick);
        ImmersivePortalsSablePatch.LOGGER.warn(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] {} is set -"
                        + " screenshots will be captured while a vehicle straddles a portal.", ENV);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // No level or player means no world is loaded, so the tick is skipped.
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        if (!(container instanceof ClientSubLevelContainer clientContainer)) {
            return;
        }

        ClientSubLevel straddling = null;
        Portal straddledPortal = null;
        // Only the first straddling hull is tracked; any others in the same tick are ignored.
        for (ClientSubLevel subLevel : clientContainer.getAllSubLevels()) {
            if (subLevel.isRemoved()) {
                continue;
            }
            Portal portal = SubLevelStraddle.findStraddledPortal(
                    subLevel,
                    subLevel.renderPose()
            );
            if (portal != null) {
                straddling = subLevel;
                straddledPortal = portal;
                break;
            }
        }
        if (straddling == null) {
            // Clearing this is what lets the next straddle restart the count.
            straddlingLastTick = false;
            return;
        }
        // Shots and the announcement reset only on the tick a straddle starts, not on every
        // straddling tick.
        if (!straddlingLastTick) {
            // A new straddle began - restart the capture for it.
            straddlingLastTick = true;
            shots = 0;
            announced = false;
        }

        // A straddle lasting 30 ticks yields 20 shots, numbered 00 to 19; ticks after the cap
        // capture nothing.
        final int maxShots = 20;
        if (shots >= maxShots) {
            return;
        }
        if (!announced) {
            announced = true;
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] STRADDLE: vehicle {} began spanning portal {} - capturing every frame of the onset.",
                    straddling.getUniqueId(),
                    straddledPortal.getUUID()
            );
        }
        int n = shots++;
        // File names restart at straddle-00 for each new straddle, so a later straddle reuses the
        // same names; the result message is discarded.
        Screenshot.grab(
                minecraft.gameDirectory,
                "straddle-" + String.format("%02d", n) + ".png",
                minecraft.getMainRenderTarget(),
                message -> {}
        );
    }
}
