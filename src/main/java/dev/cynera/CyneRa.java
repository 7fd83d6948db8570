/*
 * Registers CyneRa's common config and routes config load and reload events to DebugLogging,
 * whatever mods are present. Everything else depends on immersivePortalsPatchActive(), which is
 * checked once in the constructor. When the patch is active, the constructor adds the payload
 * listener, registers the server-side transit, ghost-body and mount systems and the self-tests,
 * and registers the labs outside production. registerPayloads later binds seven clientbound
 * payloads, each to a client handler that enqueueWork defers onto the main thread.
 */
package dev.cynera;

import com.mojang.logging.LogUtils;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.core.DebugLogging;
import dev.cynera.core.ModIds;
import dev.cynera.core.RequiredModsMixinPlugin;
import dev.cynera.immersive_portals_sable.MicImmersivePortalsBridge;
import dev.cynera.immersive_portals_sable.mount.MountedPortalBindingPayload;
import dev.cynera.immersive_portals_sable.mount.MountedPortalReverseMarkPayload;
import dev.cynera.immersive_portals_sable.mount.MountedPortalUnbindPayload;
import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortals;
import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortalsClient;
import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortalsLab;
import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortalsSelfTest;
import dev.cynera.immersive_portals_sable.transit.SubLevelAnchorSeedPayload;
import dev.cynera.immersive_portals_sable.transit.SubLevelDimensionRecordPayload;
import dev.cynera.immersive_portals_sable.transit.SubLevelGhostBodies;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTeleportPayload;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransit;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitLab;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitSelfTest;
import dev.cynera.immersive_portals_sable.transit.SubLevelStopTrackingPayload;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Common entry point for CyneRa.
 */
@Mod("cynera")
public final class CyneRa {

    /**
     * Shared logger for the mod's general messages.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public CyneRa(final IEventBus modEventBus, final ModContainer container) {
        // Read on both sides (balloon lift and side arms on the server), so a common config.
        container.registerConfig(ModConfig.Type.COMMON, CyneRaConfig.SPEC);
        // Applies the debugLogging setting on each config load / reload.
        modEventBus.addListener(ModConfigEvent.Loading.class, DebugLogging::onConfig);
        // Both events go to the same handler, so the debugLogging setting takes effect at first
        // load and again when the file is edited while the game runs.
        modEventBus.addListener(ModConfigEvent.Reloading.class, DebugLogging::onConfig);
        // Without the patch, no payload listener is added and none of the patch's systems are
        // registered. The constructor then does nothing more than the mixin plugin lets the mixins
        // do.
        if (!immersivePortalsPatchActive()) return;
        // The event type is inferred from registerPayloads' parameter, so this fires on the
        // RegisterPayloadHandlersEvent posted to the mod bus.
        modEventBus.addListener(CyneRa::registerPayloads);
        // Server side of the Immersive Portals x Sable patch.
        SubLevelPortalTransit.register();
        SubLevelGhostBodies.register();
        SubLevelMountedPortals.register();
        SubLevelPortalTransitSelfTest.registerIfRequested();
        SubLevelMountedPortalsSelfTest.registerIfRequested();
        // The /cynera transit and /cynera mount labs, in dev runs only.
        if (!FMLEnvironment.production) {
            // FMLEnvironment.production is false in development runs, so players only get the lab
            // commands there.
            SubLevelPortalTransitLab.register();
            SubLevelMountedPortalsLab.register();
        }
    }

    /**
     * Whether the Immersive Portals x Sable patch set is in force: sable and imm_ptl loaded and
     * no old micimmptl installed (the same rule as its mixin plugins).
     */
    public static boolean immersivePortalsPatchActive() {
        // Re-evaluated on every call rather than cached. It reads LoadingModList, so it answers
        // false until that list has been set.
        return RequiredModsMixinPlugin.allPresent(ModIds.SABLE, ModIds.IMMERSIVE_PORTALS)
                && !MicImmersivePortalsBridge.oldMicImmersivePortalsInstalled();
    }

    /** The server-to-client payloads; their handlers run on the client thread. */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All seven payloads share the network version string "1", which NeoForge compares between
        // both ends of a connection.
        PayloadRegistrar registrar = event.registrar("1");
        // The four transit payloads go either to SubLevelPortalTransitClient or to the payload
        // type's own static handle method.
        registrar.playToClient(SubLevelPortalTeleportPayload.TYPE, SubLevelPortalTeleportPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SubLevelPortalTransitClient.handle(payload)));
        registrar.playToClient(SubLevelStopTrackingPayload.TYPE, SubLevelStopTrackingPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SubLevelPortalTransitClient.handleStopTracking(payload)));
        registrar.playToClient(SubLevelDimensionRecordPayload.TYPE, SubLevelDimensionRecordPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SubLevelDimensionRecordPayload.handle(payload)));
        registrar.playToClient(SubLevelAnchorSeedPayload.TYPE, SubLevelAnchorSeedPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SubLevelAnchorSeedPayload.handle(payload)));
        // The three mount payloads (bind, reverse mark, unbind) all go to
        // SubLevelMountedPortalsClient.
        registrar.playToClient(MountedPortalBindingPayload.TYPE, MountedPortalBindingPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SubLevelMountedPortalsClient.handle(payload)));
        registrar.playToClient(MountedPortalReverseMarkPayload.TYPE, MountedPortalReverseMarkPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SubLevelMountedPortalsClient.handleReverseMark(payload)));
        registrar.playToClient(MountedPortalUnbindPayload.TYPE, MountedPortalUnbindPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SubLevelMountedPortalsClient.handleUnbind(payload)));
    }
}
