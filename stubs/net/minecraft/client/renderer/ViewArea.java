// Stand-in for Minecraft's ViewArea (the renderer is not rebuilt): the level it covers.
package net.minecraft.client.renderer;

import net.minecraft.world.level.Level;

public class ViewArea {
    protected final Level level;

    public ViewArea(Level level) {
        this.level = level;
    }
}
