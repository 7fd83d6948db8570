/*
 * Keeps the client's record of portals mounted on sub-levels and moves each bound portal to follow
 * its carrier. Binding payloads fill BINDINGS, keyed by portal UUID, and mirror the mounted flag
 * into SubLevelMountedPortals. Unbind payloads and logout remove entries from both. On the main
 * after-sky render pass and after each client tick, repositionAll finds each binding's Portal
 * entity and carrier sub-level. It then hands the sub-level's render pose and the stored local
 * geometry to SubLevelMountedPortals.applyGeometry. register must be called once to hook these
 * events.
 */
package dev.cynera.immersive_portals_sable.mount;

import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelHomeContainerSync;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

public final class SubLevelMountedPortalsClient {
    /**
     * One entry per portal UUID. A repeated binding payload replaces the old entry, which also
     * resets the cached portal and the rescan countdown.
     */
    private static final Map<UUID, ClientBinding> BINDINGS = new HashMap<>();

    private SubLevelMountedPortalsClient() {
    }

    public static void register() {
        // Re-place mounted portals on the sub-level's render pose each frame.
        NeoForge.EVENT_BUS.addListener(SubLevelMountedPortalsClient::onRenderStage);
        // Also re-place them at the end of every client tick.
        NeoForge.EVENT_BUS.addListener(SubLevelMountedPortalsClient::onClientTick);
        // Drop client state when leaving the server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    public static void handle(MountedPortalBindingPayload payload) {
        // The base rotation is copied into a new Quaterniond, so later changes to the payload's
        // quaternion never reach the stored binding.
        BINDINGS.put(payload.portalId(), new ClientBinding(
                payload.subLevelId(),
                toVec3(payload.rawOrigin()),
                toVec3(payload.rawAxisW()),
                toVec3(payload.rawAxisH()),
                new Quaterniond(payload.baseRotation())));

        // Only the flag and carrier are recorded here; the portal is first moved on the next
        // render pass or tick.
        SubLevelMountedPortals.setClientMounted(payload.portalId(), payload.subLevelId(), true);
    }

    public static void handleReverseMark(MountedPortalReverseMarkPayload payload) {
        UUID carrier = payload.subLevelId();
        // A null id, or one whose two halves are both zero, is recorded with a null carrier. No
        // binding is stored, so repositionAll never moves such a portal.
        boolean known = carrier != null
                && (carrier.getMostSignificantBits() != 0L || carrier.getLeastSignificantBits() != 0L);
        SubLevelMountedPortals.setClientMounted(payload.portalId(), known ? carrier : null, true);
    }

    public static void handleUnbind(MountedPortalUnbindPayload payload) {
        // Removing an unknown id is a no-op on the map, but the mounted flag is still cleared.
        BINDINGS.remove(payload.portalId());
        SubLevelMountedPortals.setClientMounted(payload.portalId(), false);
    }

    public static void clear() {
        BINDINGS.clear();
        SubLevelMountedPortals.clearClientMounted();
    }

    private static void onRenderStage(RenderLevelStageEvent event) {
        // Only in the main (non-portal) world pass, once the sky has been drawn.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY && !PortalRendering.isRendering()) {
            // The frame's partial tick gives the interpolated render pose. Skipping nested portal
            // passes means the portal is placed once per frame, before anything is drawn through
            // it.
            repositionAll(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // Ticks have no frame fraction, so 1.0 is passed as the partial tick to renderPose.
        repositionAll(1.0F);
    }

    private static void repositionAll(float partialTick) {
        if (BINDINGS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level, or with a container that is not a client sub-level container, no
        // binding can be placed. The bindings are kept for later passes.
        if (level == null
                || !(SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container)) {
            return;
        }

        Iterator<Map.Entry<UUID, ClientBinding>> it = BINDINGS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ClientBinding> entry = it.next();
            ClientBinding binding = entry.getValue();

            Portal portal = binding.resolvePortal(level, entry.getKey());
            // A null result means the portal is not found yet, or the binding is waiting out its
            // rescan interval. The binding is kept either way.
            if (portal == null) {
                continue;
            }
            // A portal that is not found stays bound. A binding is dropped without an unbind
            // payload only when its found entity reports removed, and then its mounted flag is
            // cleared too.
            if (portal.isRemoved()) {
                SubLevelMountedPortals.setClientMounted(entry.getKey(), false);
                it.remove();
                continue;
            }

            // The carrier may live in this level's container or in another loaded level's.
            ClientSubLevel subLevel = resolveSubLevel(level, container, binding.subLevelId);
            // If the carrier is not loaded anywhere, the portal stays where it was last placed.
            if (subLevel == null) {
                continue;
            }

            // A failure for one portal is caught here, so the loop still places the remaining
            // portals.
            try {
                Pose3dc pose = subLevel.renderPose(partialTick);
                SubLevelMountedPortals.applyGeometry(
                        portal,
                        pose,
                        binding.rawOrigin,
                        binding.rawAxisW,
                        binding.rawAxisH,
                        binding.baseRotation);
            } catch (Exception ignored) {
                // Skipped for this pass; the next pass tries again.
            }
        }
    }

    // The viewer's own container first, then the containers of the other loaded
    // levels around it (only when home-container sync is enabled).
    private static ClientSubLevel resolveSubLevel(
            final ClientLevel viewer,
            final ClientSubLevelContainer viewerContainer,
            final UUID subLevelId
    ) {
        // A removed copy in the viewer's container is passed over. The search then moves on to the
        // other levels only when sync is on.
        if (viewerContainer.getSubLevel(subLevelId) instanceof ClientSubLevel own
                && !own.isRemoved()) {
            return own;
        }
        if (!SubLevelHomeContainerSync.enabled()) {
            return null;
        }
        for (Level housing : SubLevelClientDimensions.loadedLevelsAround(viewer)) {
            // The viewer's own container was already checked above.
            if (housing == viewer) {
                continue;
            }
            if (!(SubLevelContainer.getContainer(housing) instanceof ClientSubLevelContainer candidate)) {
                continue;
            }
            // The first non-removed match in iteration order wins.
            if (candidate.getSubLevel(subLevelId) instanceof ClientSubLevel copy && !copy.isRemoved()) {
                return copy;
            }
        }
        return null;
    }

    private static Vec3 toVec3(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Holds a portal's origin, width and height axes, and base rotation, all in carrier-local
     * terms, plus the resolved entity and the scan throttle.
     */
    private static final class ClientBinding {
        private static final int RESCAN_INTERVAL_FRAMES = 20;

        /**
         * Starting at 1 means the first resolvePortal call decrements to 0 and scans at once,
         * instead of waiting a full interval.
         */
        private int rescanCountdown = 1;

        final UUID subLevelId;
        final Vec3 rawOrigin;
        final Vec3 rawAxisW;
        final Vec3 rawAxisH;
        final Quaterniond baseRotation;
        private Portal cachedPortal;

        ClientBinding(
                UUID subLevelId,
                Vec3 rawOrigin,
                Vec3 rawAxisW,
                Vec3 rawAxisH,
                Quaterniond baseRotation
        ) {
            this.subLevelId = subLevelId;
            this.rawOrigin = rawOrigin;
            this.rawAxisW = rawAxisW;
            this.rawAxisH = rawAxisH;
            this.baseRotation = baseRotation;
        }

        // The client Portal entity may not exist yet when the binding arrives,
        // so it is cached only once found. While unresolved, re-scan every
        // RESCAN_INTERVAL_FRAMES calls rather than on every call.
        Portal resolvePortal(final ClientLevel level, final UUID portalId) {
            if (this.cachedPortal != null && !this.cachedPortal.isRemoved()) {
                return this.cachedPortal;
            }
            this.cachedPortal = null;
            // After a failed scan the countdown is 20. The next 19 calls decrement it to 19..1 and
            // return null, and the 20th reaches 0 and scans. Calls come from both frames and
            // ticks.
            if (--this.rescanCountdown > 0) {
                return null;
            }
            this.rescanCountdown = RESCAN_INTERVAL_FRAMES;
            // Search every loaded client level around this one.
            for (Level housing : SubLevelClientDimensions.loadedLevelsAround(level)) {
                if (!(housing instanceof ClientLevel clientLevel)) {
                    continue;
                }
                for (Entity entity : clientLevel.entitiesForRendering()) {
                    // The entity must be a Portal and match the UUID. The first match across the
                    // searched levels is cached.
                    if (entity instanceof Portal portal && entity.getUUID().equals(portalId)) {
                        this.cachedPortal = portal;
                        return this.cachedPortal;
                    }
                }
            }
            return null;
        }
    }
}
