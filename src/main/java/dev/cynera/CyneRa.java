package dev.cynera;

import com.mojang.logging.LogUtils;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.core.DebugLogging;
import dev.cynera.core.ModIds;
import dev.cynera.core.RequiredModsMixinPlugin;
import dev.cynera.immersive_portals_sable.MicImmersivePortalsBridge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;

/**
 * Common entry point for CyneRa.
 */
@Mod("cynera")
public final class CyneRa {

    public static final Logger LOGGER = LogUtils.getLogger();

    public CyneRa(final IEventBus modEventBus, final ModContainer container) {
        // Read on both sides (balloon lift and side arms on the server), so a common config.
        container.registerConfig(ModConfig.Type.COMMON, CyneRaConfig.SPEC);
        // Applies the debugLogging setting on each config load / reload.
        modEventBus.addListener(ModConfigEvent.Loading.class, DebugLogging::onConfig);
        modEventBus.addListener(ModConfigEvent.Reloading.class, DebugLogging::onConfig);
    }

    /**
     * Whether the Immersive Portals x Sable patch set is in force: sable and imm_ptl loaded and
     * no old micimmptl installed (the same rule as its mixin plugins).
     */
    public static boolean immersivePortalsPatchActive() {
        return RequiredModsMixinPlugin.allPresent(ModIds.SABLE, ModIds.IMMERSIVE_PORTALS)
                && !MicImmersivePortalsBridge.oldMicImmersivePortalsInstalled();
    }
}
