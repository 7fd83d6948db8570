// Stand-in for Veil's PacketContext (Veil is not rebuilt): the player and level a packet is handled for.
package foundry.veil.api.network.handler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface PacketContext {
    Player player();

    Level level();
}
