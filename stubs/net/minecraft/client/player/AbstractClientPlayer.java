// Stand-in for Minecraft's AbstractClientPlayer (the game is not rebuilt): a Player in a ClientLevel.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(EntityType<? extends Player> type, ClientLevel level) {
        super(type, level);
    }
}
