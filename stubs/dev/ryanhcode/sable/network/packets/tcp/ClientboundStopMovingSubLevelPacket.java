// Stand-in for Sable's ClientboundStopMovingSubLevelPacket (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import foundry.veil.api.network.handler.PacketContext;
import net.minecraft.world.level.ChunkPos;

public class ClientboundStopMovingSubLevelPacket {
    private final long plotCoordinate;

    public ClientboundStopMovingSubLevelPacket(long plotCoordinate) {
        this.plotCoordinate = plotCoordinate;
    }

    public void handle(PacketContext context) {
        if (SubLevelContainer.getContainer(context.level()) instanceof ClientSubLevelContainer container
                && container.getSubLevel(ChunkPos.getX(plotCoordinate), ChunkPos.getZ(plotCoordinate))
                        instanceof ClientSubLevel subLevel) {
            subLevel.receiveServerMovementStop();
        }
    }
}
