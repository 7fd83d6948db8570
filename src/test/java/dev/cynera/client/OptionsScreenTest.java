/*
 * Opens the options screen through the config screen factory the client entry registered on the
 * container, the path a mod list's Config button takes. It then presses buttons by position. Index
 * 0 is debug logging and index 1 the straddle side arms choice. Index 3 is the only other toggle
 * pressed, and afterwards balloonLiftContinuity reads false. Index 4 is Done. Index 2 is never
 * pressed, and its hullLightPerPortalSide value stays true in the saved file. Done must return to
 * the mod list, write cynera-common.toml into the temp config directory and leave the config
 * getters reporting the new values.
 */
package dev.cynera.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;
import dev.cynera.client.gui.CyneRaOptionsScreen;
import dev.cynera.core.CyneRaConfig;
import dev.cynera.core.DebugLogging;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionsScreenTest {

    @TempDir
    Path configDir;

    @Test
    void editsSavesAndReturnsToTheParent() throws Exception {
        // Production mode keeps the dev default off, so the first button starts at OFF.
        FMLEnvironment.production = true;
        ModLoad.mods("cynera");
        ModLoad load = ModLoad.construct().loadConfig(configDir);
        new CyneRaClient(load.container);
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        Minecraft minecraft = Minecraft.getInstance();
        // The mod list's "Config" button: the factory the client entry registered on the container.
        IConfigScreenFactory factory = load.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        minecraft.setScreen(factory.createScreen(load.container, modList));
        assertInstanceOf(CyneRaOptionsScreen.class, minecraft.screen);

        // Every renderable is cast to Button; the indices below depend on the screen adding its
        // buttons in this order.
        List<Button> buttons = minecraft.screen.renderables().stream().map(Button.class::cast).toList();
        assertEquals("Debug logging: OFF", buttons.get(0).getMessage().getString());
        buttons.get(0).onPress();
        buttons.get(1).onPress();
        buttons.get(3).onPress();
        assertEquals("Straddle side arms: SPLIT_AT_PLANE", buttons.get(1).getMessage().getString());
        buttons.get(4).onPress(); // Done

        assertSame(modList, minecraft.screen);
        // These getters reflect the pressed values only after Done, so they show the edits were
        // both saved and applied.
        assertTrue(DebugLogging.enabled(), "the saved debugLogging applies on reload");
        assertFalse(CyneRaConfig.sideArmsStayReal());
        assertFalse(CyneRaConfig.balloonLiftContinuity());
        String saved = Files.readString(configDir.resolve("cynera-common.toml"));
        assertTrue(saved.contains("debugLogging = true") && saved.contains("straddleSideArms = SPLIT_AT_PLANE")
                && saved.contains("hullLightPerPortalSide = true"), saved);
    }
}
