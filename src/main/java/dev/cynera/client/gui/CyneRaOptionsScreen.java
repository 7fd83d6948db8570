/*
 * Builds a column of five 200-pixel-wide buttons, starting a quarter of the way down the screen.
 * The three boolean toggles flip a ModConfigSpec value in memory and relabel themselves, and the
 * side-arms button cycles through the enum. Nothing reaches the file until onClose saves SPEC and
 * reopens the parent screen.
 */
package dev.cynera.client.gui;

import dev.cynera.core.CyneRaConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * CyneRa's options screen (the mod list's "Config" button): one button per setting; Done
 * saves the config and returns to the screen it was opened from.
 */
public final class CyneRaOptionsScreen extends Screen {

    private final Screen parent;

    public CyneRaOptionsScreen(Screen parent) {
        super(Component.literal("CyneRa Options"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The column is centred: with a width of 854, x = 427 - 100 = 327. Rows sit 24 apart, and
        // Done sits 36 below the last toggle.
        int x = this.width / 2 - 100;
        int y = this.height / 4;
        addRenderableWidget(toggle("Debug logging", CyneRaConfig.DEBUG_LOGGING, x, y));
        addRenderableWidget(Button.builder(sideArmsLabel(), button -> {
            CyneRaConfig.StraddleSideArms[] choices = CyneRaConfig.StraddleSideArms.values();
            // Steps to the next ordinal, wrapping around, so STAY_REAL becomes SPLIT_AT_PLANE and
            // then STAY_REAL again.
            CyneRaConfig.STRADDLE_SIDE_ARMS.set(choices[(CyneRaConfig.STRADDLE_SIDE_ARMS.get().ordinal() + 1) % choices.length]);
            button.setMessage(sideArmsLabel());
        }).bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(toggle("Hull light per portal side", CyneRaConfig.HULL_LIGHT_PER_PORTAL_SIDE, x, y + 48));
        addRenderableWidget(toggle("Balloon lift continuity", CyneRaConfig.BALLOON_LIFT_CONTINUITY, x, y + 72));
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(x, y + 108, 200, 20).build());
    }

    @Override
    public void onClose() {
        CyneRaConfig.SPEC.save();
        // Screen also calls onClose when Escape closes it, so leaving by Escape saves the config
        // just as Done does.
        this.minecraft.setScreen(parent);
    }

    private static Button toggle(String name, ModConfigSpec.BooleanValue value, int x, int y) {
        return Button.builder(toggleLabel(name, value), button -> {
            // The new value only changes in memory; SPEC.save in onClose is what writes it.
            value.set(!value.get());
            button.setMessage(toggleLabel(name, value));
        }).bounds(x, y, 200, 20).build();
    }

    private static Component toggleLabel(String name, ModConfigSpec.BooleanValue value) {
        return Component.literal(name + ": " + (value.get() ? "ON" : "OFF"));
    }

    private static Component sideArmsLabel() {
        return Component.literal("Straddle side arms: " + CyneRaConfig.STRADDLE_SIDE_ARMS.get());
    }
}
