// Stand-in for Minecraft's ViewArea (the renderer is not rebuilt): the level it covers.
// It also implements the mod's ViewAreaLevelAccessor, which the mixin runtime adds in the game (none runs here).
package net.minecraft.client.renderer;

import dev.cynera.immersive_portals_sable.mixin.ViewAreaLevelAccessor;
import net.minecraft.world.level.Level;

public class ViewArea implements ViewAreaLevelAccessor {
    protected final Level level;

    public ViewArea(Level level) {
        this.level = level;
    }

    @Override
    public Level mic$getLevel() {
        return level;
    }
}
