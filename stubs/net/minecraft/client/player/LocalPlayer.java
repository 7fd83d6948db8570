// Stand-in for Minecraft's LocalPlayer (the game is not rebuilt): the client's own player and its input.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    protected boolean handsBusy;

    public LocalPlayer(EntityType<? extends Player> type, ClientLevel level) {
        super(type, level);
    }

    public boolean isHandsBusy() {
        return handsBusy;
    }
}
