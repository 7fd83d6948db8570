// Stand-in for Minecraft's LightLayer (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
