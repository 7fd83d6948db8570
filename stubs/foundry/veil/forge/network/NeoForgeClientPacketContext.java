// Stand-in for Veil's NeoForge client packet context (Veil is not rebuilt): the local player and
// its level.
package foundry.veil.forge.network;

import foundry.veil.api.network.handler.PacketContext;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

public class NeoForgeClientPacketContext implements PacketContext {
    private final LocalPlayer player;

    public NeoForgeClientPacketContext(LocalPlayer player) {
        this.player = player;
    }

    @Override
    public LocalPlayer player() {
        return player;
    }

    @Override
    public Level level() {
        return player == null ? null : player.level();
    }
}
