package dev.cynera;

import dev.cynera.client.MixinAudit;
import dev.cynera.client.gui.CyneRaOptionsScreen;
import dev.cynera.core.RequiredModsMixinPlugin;
import dev.cynera.immersive_portals_sable.DeferredSubLevelRenderData;
import dev.cynera.immersive_portals_sable.mixin.LevelSliceLevelAccessor;
import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortalsClient;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignCompileDriver;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;
import dev.cynera.immersive_portals_sable.render.SubLevelRenderRearm;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleShots;
import dev.cynera.immersive_portals_sable.transit.SubLevelCrossingProbe;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.cynera.sable_voxy.LodDepthLoan;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client entry point for CyneRa.
 */
@Mod(value = "cynera", dist = Dist.CLIENT)
public final class CyneRaClient {

    public CyneRaClient(final ModContainer container) {
        // Client-only settings: the factory takes (ModContainer, Screen) and replies with our
        // own options screen.
        container.registerExtensionPoint(
                IConfigScreenFactory.class,
                (IConfigScreenFactory) (modContainer, parent) -> new CyneRaOptionsScreen(parent));
        // Self-auditing mixin probe, only when requested.
        MixinAudit.registerIfRequested();
        // Voxy LOD-depth loan: reset at the start of each frame (see LodDepthLoan).
        if (RequiredModsMixinPlugin.allPresent("sable", "voxy", "iris")) {
            NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre event) -> LodDepthLoan.onFrameStart());
        }
        if (!CyneRa.immersivePortalsPatchActive()) return;
        // Straddle screenshot trigger, only when requested.
        SubLevelStraddleShots.registerIfRequested();
        // Render-side mount correction for sub-levels riding moving mounts (see
        // SubLevelMountedPortalsClient).
        SubLevelMountedPortalsClient.register();
        // Deferred sub-level render data (see DeferredSubLevelRenderData).
        DeferredSubLevelRenderData.register();
        // Periodic reassertion of sub-levels for rendering (see SubLevelRenderRearm).
        SubLevelRenderRearm.register();
        // Foreign-level chunk compilation (see SubLevelForeignCompileDriver).
        SubLevelForeignCompileDriver.register();
        // Client-side sub-level portal transit.
        SubLevelPortalTransitClient.register();
        // Opt-in diagnostic (non-production only).
        if (!FMLEnvironment.production && System.getenv("CYNERA_CROSSING_PROBE") != null) {
            SubLevelCrossingProbe.register();
        }
        // Foreign-level sky light: the bake-time getter's LightEngine resolver. Guarded: the
        // getter it understands is Sodium's LevelSlice.
        if (RequiredModsMixinPlugin.allPresent("sodium")) {
            SubLevelForeignSkyLight.bakeGetterEngineResolver = getter ->
                    getter instanceof LevelSliceLevelAccessor slice
                            ? slice.mic$getLevel().getLightEngine() : null;
        }
    }
}
