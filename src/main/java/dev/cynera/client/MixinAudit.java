package dev.cynera.client;

import dev.cynera.CyneRa;

import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * On-demand mixin check: runs {@link MixinEnvironment#audit()} once, the first time a
 * screen finishes initialising, and logs every screen seen while enabled.
 *
 * <p>Gated behind {@code -Dcynera.mixinAudit=true}; logs the verdict.
 */
public final class MixinAudit {
    private static final String PREFIX = "[Make it Compatible: Sable] mixin audit: ";
    private static boolean done;

    private MixinAudit() {}

    public static void registerIfRequested() {
        if (!Boolean.getBoolean("cynera.mixinAudit")) return;
        NeoForge.EVENT_BUS.addListener(MixinAudit::onScreenInit);
    }

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        CyneRa.LOGGER.info(PREFIX + "screen {}", event.getScreen().getClass().getName());
        if (done) return;
        done = true;
        run();
    }

    private static void run() {
        try {
            MixinEnvironment.getCurrentEnvironment().audit();
            CyneRa.LOGGER.info(PREFIX + "passed - every remaining mixin target loaded and transformed");
        } catch (Throwable t) {
            CyneRa.LOGGER.error(PREFIX + "FAILED", t);
        }
    }
}
