// Stand-in for Minecraft's chat Component: plain text only.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public class Component implements Message {
    private final String text;

    protected Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        // Gives only the text, unlike the game's component, whose toString describes its contents
        // and style.
        return text;
    }
}
