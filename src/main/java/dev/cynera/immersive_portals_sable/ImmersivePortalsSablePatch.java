package dev.cynera.immersive_portals_sable;

import com.mojang.logging.LogUtils;

import dev.cynera.core.DebugGatedLogger;

import org.slf4j.Logger;

/** Entry class + logger for the Immersive Portals x Sable patch (client side). */
public final class ImmersivePortalsSablePatch {

    /** Raw SLF4J logger for call sites that must always emit. */
    public static final Logger EVENTS = LogUtils.getLogger();
    /**
     * The mod's diagnostic logger. Trace, debug and info calls through it are gated on
     * {@link dev.cynera.core.DebugLogging#enabled()}; warnings and errors always pass.
     */
    public static final Logger LOGGER = new DebugGatedLogger(EVENTS);

    /** Prefix for this patch's log lines. */
    public static final String LOG_PREFIX = "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] ";

    private ImmersivePortalsSablePatch() {
    }
}
