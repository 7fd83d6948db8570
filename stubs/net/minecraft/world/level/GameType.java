// Stand-in for Minecraft's GameType (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
