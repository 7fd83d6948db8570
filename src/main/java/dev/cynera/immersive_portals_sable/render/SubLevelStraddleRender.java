/*
 * Decides once, when the class loads, whether straddle rendering runs, and keeps that answer in an
 * atomic flag that an error can flip off exactly once. ensureSectionsCompiled brings a chunked
 * sub-level's stale sections up to date on the calling thread before a straddle draw. It shares
 * one lazily created region cache across that call's rebuilds, uploads the results once at the
 * end, and rate-limits its log line across all hulls.
 */
package dev.cynera.immersive_portals_sable.render;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.mixin.VanillaChunkedSubLevelRenderDataAccessor;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Runtime switch + repair for straddle rendering.
 *
 * <p>On by default. Straddle is off only if asked for, through {@link #isEnabled()}:
 *
 * <ul>
 *   <li>{@code -Dcynera.sable.straddle=false}</li>
 *   <li>{@code CYNERA_SABLE_STRADDLE=off}</li>
 *   <li>a {@code cynera-straddle-off.txt} in the game directory's mods/config folder</li>
 * </ul>
 *
 * <p>It also turns itself off for the session after an error, through
 * {@link #disableAfterError(String, Throwable)}.
 */
public final class SubLevelStraddleRender {
    /**
     * Sections compiled synchronously per call; the rest are left for later frames so the
     * draw thread is not stalled by one large burst.
     */
    private static final int MAX_SYNC_COMPILES_PER_CALL = 3;

    /**
     * Seeded from the startup check; within this class only disableAfterError changes it, and only
     * from true to false.
     */
    private static final AtomicBoolean ENABLED = new AtomicBoolean(straddleWanted());

    private static boolean straddleWanted() {
        try {
            String offBy = null;
            // Checked in order: property, then environment variable, then files. Only the exact
            // word, in any case, opts out; any other value falls through to the next check.
            if ("false".equalsIgnoreCase(System.getProperty("cynera.sable.straddle"))) {
                offBy = "JVM property cynera.sable.straddle";
            } else if ("off".equalsIgnoreCase(System.getenv("CYNERA_SABLE_STRADDLE"))) {
                offBy = "environment variable CYNERA_SABLE_STRADDLE";
            } else {
                // Opting out costs the effect, so it is announced at startup, below.
                Path gameDir = FMLPaths.GAMEDIR.get();
                for (var folder : new String[] {"mods", "config"}) {
                    if (Files.exists(gameDir.resolve(folder)
                            .resolve("cynera-straddle-off.txt"))) {
                        // Mods is checked before config, so when both files exist the message
                        // names mods.
                        offBy = folder + "/cynera-straddle-off.txt";
                        break;
                    }
                }
            }
            if (offBy == null) {
                return true;
            }
            ImmersivePortalsSablePatch.LOGGER.warn(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                            + " sub-level straddle rendering DISABLED by {} - vehicles pop"
                            + " across portals instead of sliding through, and nothing is ever"
                            + " drawn through a doorway. Remove it to restore the effect.",
                    offBy
            );
            return false;
        } catch (Throwable ignored) {
            // A failing check leaves straddle on, the default, and logs nothing.
            return true;
        }
    }

    private SubLevelStraddleRender() {
    }

    public static boolean isEnabled() {
        return ENABLED.get();
    }

    public static void disableAfterError(String what, Throwable error) {
        // compareAndSet lets only the first failing caller log the error; later failures, or
        // failures after an opt-out, stay silent.
        if (ENABLED.compareAndSet(true, false)) {
            ImmersivePortalsSablePatch.LOGGER.error(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level straddle rendering failed while {} - disabling it for this session; vehicles will pop across portals instead of sliding through. Transit itself is unaffected.",
                    what,
                    error
            );
        }
    }

    public static void ensureSectionsCompiled(VanillaChunkedSubLevelRenderData chunked) {
        // While a mesh handover is pending for this hull, nothing is compiled or uploaded.
        if (SubLevelPortalTransitClient.isMeshHandoverPending(chunked.getSubLevel())) {
            return;
        }
        RenderRegionCache cache = null;
        var dispatcher = ((VanillaChunkedSubLevelRenderDataAccessor) chunked).mic$getSectionRenderDispatcher();
        int compiled = 0;
        int deferred = 0;
        var iterator = chunked.allRenderSections().iterator();
        while (iterator.hasNext()) {
            SectionRenderDispatcher.RenderSection section = iterator.next();
            // A section counts as stale if it was never compiled or has been marked dirty since.
            boolean stale = section.compiled.get() == SectionRenderDispatcher.CompiledSection.UNCOMPILED
                    || section.isDirty();
            if (!stale) {
                continue;
            }
            // Past the cap, stale sections are only counted. With 5 stale sections, 3 are rebuilt
            // and 2 counted as deferred; those 2 stay stale, so a later call picks them up.
            if (compiled >= MAX_SYNC_COMPILES_PER_CALL) {
                deferred++;
                continue;
            }
            if (cache == null) {
                cache = new RenderRegionCache();
            }
            dispatcher.rebuildSectionSync(section, cache);
            // Cleared after the rebuild so the same section is not treated as stale on the next
            // call.
            section.setNotDirty();
            compiled++;
        }
        // A non-null cache means at least one rebuild ran, so only then are pending uploads
        // flushed.
        if (cache != null) {
            dispatcher.uploadAllPendingUploads();
        }
        if (compiled > 0) {
            long now = System.nanoTime();
            // The sentinel is tested separately because now minus Long.MIN_VALUE would overflow;
            // the first compile always logs, and later ones log at most once per second.
            if (lastRebuildLogNanos == Long.MIN_VALUE || now - lastRebuildLogNanos > 1_000_000_000L) {
                lastRebuildLogNanos = now;
                ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] straddle draw compiled {} section(s) sync ({} deferred to later frames) for hull {}.",
                        compiled,
                        deferred,
                        chunked.getSubLevel().getUniqueId()
                );
            }
        }
    }

    /**
     * One timestamp for the whole class, so the one-per-second log limit is shared by all hulls.
     */
    private static long lastRebuildLogNanos = Long.MIN_VALUE;
}
