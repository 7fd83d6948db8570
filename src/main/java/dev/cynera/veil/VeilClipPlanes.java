package dev.cynera.veil;

import com.mojang.logging.LogUtils;

import dev.cynera.core.DebugGatedLogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Logging for the clip plane restored in Veil's recompiled vanilla shaders.
 *
 * <p>{@link dev.cynera.veil.mixin.VeilVanillaRecompileClipMixin} reports each
 * program here. The first restored program is logged at INFO, later ones only
 * through the debug-gated logger; each unmatched program is warned about once.</p>
 */
public final class VeilClipPlanes {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Logger DETAIL = new DebugGatedLogger(LOGGER);

    private static final Set<String> RESTORED = ConcurrentHashMap.newKeySet();
    private static final Set<String> UNMATCHED = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean ANNOUNCED = new AtomicBoolean();

    private VeilClipPlanes() {
    }

    /** Immersive Portals' transform re-added the plane to Veil's processed source. */
    public static void noteRestored(final String program) {
        if (!RESTORED.add(program)) {
            return;
        }
        if (ANNOUNCED.compareAndSet(false, true)) {
            LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Veil] Veil is recompiling vanilla shaders without Immersive Portals' portal clip plane - putting it back (first: '{}').", program);
        } else {
            DETAIL.info("[Make it Compatible: Immersive Portals / Immersive Portals x Veil] clip plane restored in '{}' ({} program(s) so far).", program, RESTORED.size());
        }
    }

    /**
     * Immersive Portals' transform did not add the plane for this program.
     * Reported once per program.
     */
    public static void noteUnmatched(final String program) {
        if (UNMATCHED.add(program)) {
            LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Veil] Veil's recompiled '{}' no longer matches Immersive Portals' clip-plane pattern - things drawn with it are not cut at portals.", program);
        }
    }
}
