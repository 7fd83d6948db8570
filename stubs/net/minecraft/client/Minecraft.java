// Stand-in for Minecraft's client (the game itself is not rebuilt): the current screen,
// replaced by setScreen, which sizes and initialises the new screen and posts
// ScreenEvent.Init.Post as the game does.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 854, 480);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        }
    }
}
