// Stand-in for Minecraft's ServerboundMovePlayerPacket: a client's move report.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
}
