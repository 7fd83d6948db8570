// Stand-in for Minecraft's ServerPlayer (the game is not rebuilt).
package net.minecraft.server.level;

public class ServerPlayer {
}
