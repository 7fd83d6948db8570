// Stand-in for Minecraft's PrioritizeChunkUpdates option (the game is not rebuilt).
package net.minecraft.client;

public enum PrioritizeChunkUpdates {
    NONE,
    PLAYER_AFFECTED,
    NEARBY
}
