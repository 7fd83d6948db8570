// Stand-in for Minecraft's Biome (the game is not rebuilt).
package net.minecraft.world.level.biome;

public class Biome {
}
