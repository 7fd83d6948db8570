// Stand-in for Sable's ClientboundSableSnapshotDualPacket (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.network.packets;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import java.util.List;

/** Poses of moving sub-levels at one interpolation tick, keyed by plot slot. */
public class ClientboundSableSnapshotDualPacket {
    private final int interpolationTick;
    private final List<Entry> entries;

    public record Entry(long plotCoordinate, Pose3d pose) {
    }

    public ClientboundSableSnapshotDualPacket(int interpolationTick, List<Entry> entries) {
        this.interpolationTick = interpolationTick;
        this.entries = entries;
    }

    public void handleClient(Level level, PacketReceiveMode mode) {
        if (!(SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container)) {
            return;
        }
        for (Entry entry : entries) {
            if (container.getSubLevel(ChunkPos.getX(entry.plotCoordinate()), ChunkPos.getZ(entry.plotCoordinate()))
                    instanceof ClientSubLevel subLevel) {
                container.getInterpolation().receiveSnapshot(subLevel, interpolationTick, entry.pose(), mode);
            }
        }
    }
}
