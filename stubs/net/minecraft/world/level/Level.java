// Stand-in for Minecraft's Level (the game is not rebuilt).
package net.minecraft.world.level;

public class Level {
}
