package dev.cynera.immersive_portals_sable.render;

import dev.cynera.immersive_portals_sable.DeferredSubLevelRenderData;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Rebuilds the render data of every loaded sub-level, in the current level and the levels
 * loaded around it, against the live {@link
 * net.minecraft.client.renderer.chunk.SectionRenderDispatcher} after a renderer reload has
 * been requested.
 */
public final class SubLevelRenderRearm {
    // Requests only arm this; the rebuild itself runs on the next client tick.
    private static volatile String pendingReason;

    private SubLevelRenderRearm() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    public static void requestAll(String reason) {
        pendingReason = reason;
    }

    private static void tick() {
        String reason = pendingReason;
        if (reason == null) {
            return;
        }
        pendingReason = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Runs before the per-level loop, so it happens even where no sub-level container exists.
        SubLevelForeignSkyLight.onRendererReload();
        int hulls = 0;
        for (Level level : SubLevelClientDimensions.loadedLevelsAround(minecraft.level)) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (!(container instanceof ClientSubLevelContainer clientContainer)) {
                continue;
            }
            // Snapshot, so the container's list is not iterated while it may change.
            for (ClientSubLevel subLevel : List.copyOf(clientContainer.getAllSubLevels())) {
                if (subLevel.isRemoved()) {
                    continue;
                }
                try {
                    subLevel.updateRenderData();
                    // A full rebuild recreates every section, so retained sky-light entries must go.
                    SubLevelForeignSkyLight.noteFullRecompile(subLevel.getUniqueId());
                    hulls++;
                } catch (Throwable throwable) {
                    // Must never take the reload down with it; the hull is retried later.
                    DeferredSubLevelRenderData.retryLater(subLevel);
                }
            }
        }
        if (hulls > 0) {
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] renderer reload ({}): rebuilt render data for {} hull(s) against the live dispatcher.",
                    reason,
                    hulls
            );
        }
    }
}
