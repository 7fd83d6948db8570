// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's play connection on the server.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
    }

    /** Moves the player to the given position and rotation. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }

    // The real listener re-bases its move checks on the player's position; nothing to check here.
    public void resetPosition() {
    }
}
