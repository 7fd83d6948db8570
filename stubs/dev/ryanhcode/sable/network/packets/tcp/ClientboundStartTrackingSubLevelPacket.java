// Stand-in for Sable's ClientboundStartTrackingSubLevelPacket (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import foundry.veil.api.network.handler.PacketContext;

import java.util.UUID;

/** Tells a client to allocate a tracked sub-level in its plot slot. */
public class ClientboundStartTrackingSubLevelPacket {
    private final UUID subLevelId;
    private final int plotX;
    private final int plotZ;
    private final Pose3d pose;

    public ClientboundStartTrackingSubLevelPacket(UUID subLevelId, int plotX, int plotZ, Pose3d pose) {
        this.subLevelId = subLevelId;
        this.plotX = plotX;
        this.plotZ = plotZ;
        this.pose = pose;
    }

    public void handle(PacketContext context) {
        if (SubLevelContainer.getContainer(context.level()) instanceof ClientSubLevelContainer container) {
            container.allocateSubLevel(subLevelId, plotX, plotZ, new Pose3d(pose));
        }
    }
}
