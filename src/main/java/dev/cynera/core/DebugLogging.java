package dev.cynera.core;

import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Master switch for the mod's diagnostic/trace log lines.
 *
 * <p>Resolution order, first match wins:
 * <ol>
 *   <li>{@code -Dcynera.debug_log} system property, or the {@code CYNERA_DEBUG_LOG}
 *       environment variable, forced on/off. Accepted values:
 *       {@code on|true|1|yes} / {@code off|false|0|no}.</li>
 *   <li>Otherwise on if the {@code debugLogging} config value is true, or in a dev
 *       environment ({@code !FMLEnvironment.production}); off otherwise.</li>
 * </ol>
 */
public final class DebugLogging {

    /** Set by a system property / env override; {@code null} when unforced. */
    private static final Boolean FORCED = forced();

    /** The last applied {@code debugLogging} config value. */
    private static volatile boolean configured;

    private DebugLogging() {}

    /** Whether diagnostic debug output should be emitted. */
    public static boolean enabled() {
        if (FORCED != null) return FORCED;
        return configured || !FMLEnvironment.production;
    }

    /** Applies the {@code debugLogging} setting from a config load / reload. */
    public static void onConfig(ModConfigEvent event) {
        ModConfig config = event.getConfig();
        if (config.getSpec() != CyneRaConfig.SPEC) return;
        try {
            configured = CyneRaConfig.DEBUG_LOGGING.get();
        } catch (Throwable ignored) {
            // Config value not readable; the dev/prod default applies.
            configured = false;
        }
    }

    private static Boolean forced() {
        String value = System.getProperty("cynera.debug_log");
        if (value == null) {
            value = System.getenv("CYNERA_DEBUG_LOG");
        }
        if (value == null) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "on", "true", "1", "yes" -> Boolean.TRUE;
            case "off", "false", "0", "no" -> Boolean.FALSE;
            default -> null;
        };
    }
}
