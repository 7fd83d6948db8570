// Stand-in for Minecraft's ClientboundPlayerPositionPacket: a forced position/rotation sync.
package net.minecraft.network.protocol.game;

import java.util.Set;

import net.minecraft.network.protocol.Packet;

/**
 * Holds no teleport id, unlike the game's packet, whose id the client sends back to confirm the
 * move.
 */
public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final Set<?> relativeArguments;

    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, Set<?> relativeArguments) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.relativeArguments = relativeArguments;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Set<?> getRelativeArguments() {
        return relativeArguments;
    }
}
