package dev.cynera.immersive_portals_sable.render;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Optional straddle trace logging. Enabled by the {@code CYNERA_STRADDLE_PROBE} environment
 * variable, the {@code cynera.straddle_probe} JVM property, or a
 * {@code cynera-straddle-probe.txt} file in the game directory's mods or config folder.
 */
public final class SubLevelStraddleDiagnostics {
    /** Resolved once: a file check per frame is pointless I/O. */
    private static final boolean ENABLED = probeRequested();

    private static boolean probeRequested() {
        try {
            if (System.getenv("CYNERA_STRADDLE_PROBE") != null
                    || System.getProperty("cynera.straddle_probe") != null) {
                return true;
            }
            // A JVM property needs a relaunch, a file does not.
            Path gameDir = FMLPaths.GAMEDIR.get();
            for (String folder : new String[] {"mods", "config"}) {
                if (Files.exists(gameDir.resolve(folder)
                        .resolve("cynera-straddle-probe.txt"))) {
                    ImmersivePortalsSablePatch.LOGGER.warn(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                                    + " straddle probe ENABLED by {}/cynera-straddle-probe.txt -"
                                    + " every sub-level draw near a portal will be traced."
                                    + " Delete the file to quieten it.", folder);
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Messages already logged - each distinct message is logged only once. */
    private static final Set<String> SEEN = new HashSet<>();

    private SubLevelStraddleDiagnostics() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static void note(String format, Object... args) {
        if (!ENABLED) {
            return;
        }
        noteAlways(format, args);
    }

    /** Once per previously-unseen message, regardless of the probe switch. */
    public static void noteAlways(String format, Object... args) {
        String key = format + Arrays.toString(args);
        synchronized (SEEN) {
            if (SEEN.size() > 200) {
                // Keeps the set bounded; cleared messages may be logged again.
                SEEN.clear();
            }
            if (!SEEN.add(key)) {
                return;
            }
        }
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] STRADDLE "
                        + format, args);
    }

}
