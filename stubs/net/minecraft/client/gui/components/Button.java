// Stand-in for Minecraft's Button widget: a labelled box that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button {
    public interface OnPress {
        void onPress(Button button);
    }

    private Component message;
    private final OnPress onPress;
    /**
     * Width and height stay 0 unless bounds is called, unlike Minecraft's Button.Builder, which
     * defaults a button to 150 by 20.
     */
    private int x, y, width, height;

    protected Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public static class Builder {
        private final Button button;

        Builder(Component message, OnPress onPress) {
            this.button = new Button(message, onPress);
        }

        public Builder bounds(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }

        public Button build() {
            return button;
        }
    }
}
