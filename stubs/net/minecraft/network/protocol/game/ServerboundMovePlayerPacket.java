// Stand-in for Minecraft's ServerboundMovePlayerPacket: a client's move report. It also implements Immersive
// Portals' IEPlayerMoveC2SPacket (the dimension the client tagged the packet with), which its mixin adds in the game.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.ducks.IEPlayerMoveC2SPacket;

public class ServerboundMovePlayerPacket implements IEPlayerMoveC2SPacket {
    private ResourceKey<Level> playerDimension;

    @Override
    public ResourceKey<Level> ip_getPlayerDimension() {
        return playerDimension;
    }
}
