/*
 * Sets the audit property, registers the audit and opens two screens while capturing the log. It
 * expects two screen lines but a single verdict, so the verdict is logged on the first screen init
 * only.
 */
package dev.cynera.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.cynera.ModLoad;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class MixinAuditTest {

    @Test
    void firstScreenInitLogsOneVerdict() {
        System.setProperty("cynera.mixinAudit", "true");
        MixinAudit.registerIfRequested();
        String out = ModLoad.capturedLog(() -> {
            Minecraft.getInstance().setScreen(new Screen(Component.literal("Title")) {
            });
            Minecraft.getInstance().setScreen(new Screen(Component.literal("Options")) {
            });
        });
        // Counts either outcome, so this checks how many verdicts appear, not whether the audit
        // passed.
        long verdicts = out.lines().filter(line -> line.contains("mixin audit: passed") || line.contains("mixin audit: FAILED")).count();
        assertEquals(1, verdicts, out);
        assertEquals(2, out.lines().filter(line -> line.contains("mixin audit: screen")).count(), out);
    }
}
