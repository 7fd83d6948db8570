// Stand-in for Immersive Portals' PacketRedirection (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class PacketRedirection {
    /** Networking is the game's: the wrapped packet is not sent here. */
    public static void sendRedirectedMessage(ServerPlayer player, ResourceKey<Level> dimension, Packet<?> packet) {
    }

    /** Runs {@code task}; packets it sends would be tagged with {@code level}'s dimension. */
    public static void withForceRedirect(ServerLevel level, Runnable task) {
        task.run();
    }
}
