package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddle;
import dev.ryanhcode.sable.companion.SableCompanion;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.teleportation.ClientTeleportationManager;

/**
 * Client-side diagnostics for players crossing portals near vehicles.
 *
 * <p>Two streams:</p>
 * <ul>
 *   <li><b>Tick stream</b> (client tick): while a transitable portal is within
 *       {@link #NEAR_PORTAL_RANGE} of the player, log position, deltaMovement, onGround, tracking,
 *       pose, chunk presence, ghost support, plane distance, yaw/pitch and teleportation state. For
 *       {@link #LINGER_NANOS} after the last portal contact, a shorter line keeps being logged.</li>
 *   <li><b>Frame stream</b> (render frame): while the probe is hot and the player is airborne and
 *       not flying, log frame interval, camera position, vertical velocity and pose.</li>
 * </ul>
 */
public final class SubLevelCrossingProbe {

    private static final double NEAR_PORTAL_RANGE = 8.0;

    /** Logging continues this long after a portal was last near the player. */
    private static final long LINGER_NANOS = 2_000_000_000L;

    private static long hotUntilNanos = Long.MIN_VALUE;

    private SubLevelCrossingProbe() {}

    /** Whether a portal was near the player no longer than {@link #LINGER_NANOS} ago. */
    public static boolean isHot() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null && System.nanoTime() <= hotUntilNanos;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre event) -> frame());
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] dev run detected - crossing probe armed (logs while standing on a vehicle near a portal).");
    }

    /** Last frame's wall stamp, so each frame line can report its render interval. */
    private static long lastFrameNanos = Long.MIN_VALUE;

    /** Render-thread frame stream: logs every airborne, non-flying frame while the probe is hot. */
    private static void frame() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        if (System.nanoTime() > hotUntilNanos) {
            return;
        }
        // Only airborne frames are logged.
        if (!player.onGround() && !player.getAbilities().flying) {
            long now = System.nanoTime();
            double dtMs = lastFrameNanos == Long.MIN_VALUE ? 0.0 : (now - lastFrameNanos) / 1_000_000.0;
            lastFrameNanos = now;
            Vec3 cam = minecraft.gameRenderer.getMainCamera().getPosition();
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] [FRAME] t={} dt={}ms cam=({}) dm.y={} pose={}",
                    minecraft.level.getGameTime(), String.format(Locale.ROOT, "%.1f", dtMs),
                    String.format(Locale.ROOT, "%.4f, %.4f, %.4f", cam.x, cam.y, cam.z),
                    String.format(Locale.ROOT, "%.3f", player.getDeltaMovement().y), player.getPose());
            return;
        }
        lastFrameNanos = System.nanoTime();
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        var tracking = SableCompanion.INSTANCE.getTrackingOrVehicleSubLevel(player);
        // Nearest transitable portal by plane distance from the player's eyes.
        var near = player.getBoundingBox().inflate(NEAR_PORTAL_RANGE);
        Portal nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Portal portal : SubLevelStraddle.transitablePortalsIn(minecraft.level, near)) {
            double distance = Math.abs(portal.getDistanceToPlane(player.getEyePosition()));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = portal;
            }
        }
        if (nearest == null) {
            logIfHot(player, tracking == null ? "tracking=null, no portal near" : "no portal near");
            return;
        }
        hotUntilNanos = System.nanoTime() + LINGER_NANOS;
        Vec3 pos = player.position();
        Vec3 dm = player.getDeltaMovement();
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] [CROSSING PROBE] t={} pos=({}) dm=({}) onGround={} tracked={} pose={} chunkAt={} ghostClaimed={} planeDist={} yaw={} pitch={} teleTick={} portal={}",
                minecraft.level.getGameTime(), format(pos), format(dm), player.onGround(),
                tracking != null, player.getPose(), minecraft.level.hasChunkAt(player.blockPosition()),
                SubLevelGhostCollision.isGhostSupported(minecraft.level, player.getBoundingBox()),
                format(nearestDistance), format(player.getYRot()), format(player.getXRot()),
                ClientTeleportationManager.isTeleportingTick, nearest.getUUID());
    }

    private static void logIfHot(LocalPlayer player, String why) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || System.nanoTime() > hotUntilNanos) {
            return;
        }
        Vec3 pos = player.position();
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] [CROSSING PROBE] t={} pos=({}) yaw={} pitch={} yawO={} ({})",
                minecraft.level.getGameTime(), format(pos), format(player.getYRot()),
                format(player.getXRot()), format(player.yRotO), why);
    }

    private static String format(Vec3 v) {
        return String.format(Locale.ROOT, "%.2f, %.2f, %.2f", v.x, v.y, v.z);
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
