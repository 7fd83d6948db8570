/*
 * Queues sub-levels whose render-data build failed and retries them from the client tick.
 * retryLater adds a weakly held entry to the shared PENDING list, and register must run once so
 * tick() sees post-tick events. Each tick counts down an entry's delay and then builds; success
 * removes the entry and tells the portal transit client the replacement is finalized, while
 * failure resets the delay and counts an attempt.
 */
package dev.cynera.immersive_portals_sable;

import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Retries {@link ClientSubLevel#updateRenderData() Sable render-data builds} on later
 * client ticks. A failed build is retried every {@link #RETRY_DELAY_TICKS} ticks until it
 * succeeds, the sub-level goes away, or {@link #MAX_ATTEMPTS} attempts have failed.
 */
public final class DeferredSubLevelRenderData {

    private static final int RETRY_DELAY_TICKS = 2;
    private static final int MAX_ATTEMPTS = 10;
    /**
     * Guarded by its own monitor in both retryLater and tick, so entries may be queued from
     * another thread while a tick walks the list.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private DeferredSubLevelRenderData() {
    }

    /** Register the client-tick listener. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    /** Queues a render-data build for the sub-level on a later client tick. */
    public static void retryLater(ClientSubLevel subLevel) {
        synchronized (PENDING) {
            // The weak reference keeps a queued entry from holding a discarded sub-level in
            // memory; tick drops the entry once it is collected.
            PENDING.add(new Pending(new WeakReference<>(subLevel)));
        }
    }

    private static void tick() {
        // With no client level loaded the whole queue pauses, and delays are not counted down.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        synchronized (PENDING) {
            Iterator<Pending> iterator = PENDING.iterator();
            while (iterator.hasNext()) {
                Pending pending = iterator.next();
                // Pre-decrement: a fresh entry with delay 2 is skipped on its first tick and built
                // on the second.
                if (--pending.delay > 0) {
                    continue;
                }
                ClientSubLevel subLevel = pending.subLevel.get();
                if (subLevel != null && !subLevel.isRemoved()) {
                    try {
                        subLevel.updateRenderData();
                        iterator.remove();
                        SubLevelPortalTransitClient.onReplacementFinalized(subLevel);
                        ImmersivePortalsSablePatch.LOGGER.info(ImmersivePortalsSablePatch.LOG_PREFIX
                                        + "deferred render-data build for sub-level {} succeeded.",
                                subLevel.getUniqueId());
                        continue;
                    } catch (Throwable t) {
                        pending.delay = RETRY_DELAY_TICKS;
                        // Attempts reach 10 on the tenth failed build, so an entry gets at most
                        // ten builds, two ticks apart, before it is dropped.
                        if (++pending.attempts >= MAX_ATTEMPTS) {
                            iterator.remove();
                            ImmersivePortalsSablePatch.LOGGER.error(ImmersivePortalsSablePatch.LOG_PREFIX
                                            + "render-data build for sub-level {} kept failing - giving up on it.",
                                    subLevel.getUniqueId(), t);
                        }
                        continue;
                    }
                }
                // Sub-level collected or removed: nothing left to build.
                iterator.remove();
            }
        }
    }

    private static final class Pending {
        final WeakReference<ClientSubLevel> subLevel;
        int delay = RETRY_DELAY_TICKS;
        int attempts;

        Pending(WeakReference<ClientSubLevel> subLevel) {
            this.subLevel = subLevel;
        }
    }
}
