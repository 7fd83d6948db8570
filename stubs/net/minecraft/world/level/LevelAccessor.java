// Stand-in for Minecraft's LevelAccessor (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
}
