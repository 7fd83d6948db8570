// Stand-in for Minecraft's Heightmap (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING
    }
}
