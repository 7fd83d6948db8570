/*
 * Once registered, this runs after each client tick and walks the levels loaded around the current
 * one. It skips the current level and any level without a client sub-level container or an
 * Immersive Portals renderer for its dimension. For each chunked hull there, it rebuilds dirty
 * render sections synchronously on that level's own dispatcher. One budget is shared by every
 * level and hull in a tick; once it is spent, the remaining dirty sections wait for later ticks.
 */
package dev.cynera.immersive_portals_sable.render;

import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import qouteall.imm_ptl.core.ClientWorldLoader;

/**
 * Rebuilds a capped number of dirty sections per client tick for sub-levels in loaded
 * levels other than the current one, using those levels' own section dispatchers.
 */
public final class SubLevelForeignCompileDriver {
    /** Sections rebuilt per tick at most. */
    private static final int SECTION_BUDGET_PER_TICK = 8;

    private SubLevelForeignCompileDriver() {}

    /**
     * Each call adds another listener, so calling this twice would run the tick twice per client
     * tick.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    private static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel current = mc.level;
        if (current == null) return;

        // The budget is set once per tick and never reset per level or hull. For example, with
        // three levels of five dirty sections each, the first gets five rebuilds, the second three
        // and the third none.
        int budget = SECTION_BUDGET_PER_TICK;
        for (final Level level : SubLevelClientDimensions.loadedLevelsAround(current)) {
            if (level == current || !(SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container))
                continue;

            final LevelRenderer renderer;
            try {
                // If this lookup throws, the level is skipped for this tick.
                renderer = ClientWorldLoader.WORLD_RENDERER_MAP.get(level.dimension());
            } catch (Throwable ignored) {
                continue;
            }

            final SectionRenderDispatcher dispatcher = renderer == null ? null
                : renderer.getSectionRenderDispatcher();
            if (dispatcher == null) continue;

            for (final ClientSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
                if (subLevel.isRemoved()
                    || !(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked))
                    continue;
                // Wait for a pending mesh handover and for a published ambient.
                if (SubLevelPortalTransitClient.hasPendingMeshHandover(subLevel.getUniqueId())
                    || SubLevelForeignSkyLight.publishedAmbientOf(subLevel.getUniqueId()) < 0)
                    continue;
                final ObjectListIterator<SectionRenderDispatcher.RenderSection> iterator = chunked.allRenderSections().iterator();
                // The region cache is created only when a dirty section is found, then shared by
                // the rest of this hull's sections.
                RenderRegionCache regions = null;
                while (iterator.hasNext()) {
                    final SectionRenderDispatcher.RenderSection section = iterator.next();
                    if (!section.isDirty()) continue;
                    // The budget is checked only for dirty sections, so clean hulls cost nothing;
                    // at zero the whole tick ends, not just this hull.
                    if (budget <= 0) return;
                    // If the rebuild throws, the section stays dirty and no budget is spent, so it
                    // is tried again next tick. The finally block turns listening back on either
                    // way.
                    try {
                        if (regions == null) regions = new RenderRegionCache();
                        // Rebuilt synchronously with the section's listener muted.
                        ((RenderSectionExtension) section).sable$setListening(false);
                        dispatcher.rebuildSectionSync(section, regions);
                        section.setNotDirty();
                        budget--;
                    } catch (final Throwable ignored) {
                        // A section that fails to rebuild is skipped
                    } finally {
                        ((RenderSectionExtension) section).sable$setListening(true);
                    }
                }
            }
        }
    }
}
