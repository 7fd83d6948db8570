// Stand-in for Sable's ClientboundSableSnapshotInfoDualPacket (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.network.packets;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.world.level.Level;

/** The server's snapshot clock. */
public class ClientboundSableSnapshotInfoDualPacket {
    private final int msSinceLast;
    private final int gameTick;
    private final boolean stopped;

    public ClientboundSableSnapshotInfoDualPacket(int msSinceLast, int gameTick, boolean stopped) {
        this.msSinceLast = msSinceLast;
        this.gameTick = gameTick;
        this.stopped = stopped;
    }

    public void handleClient(Level level) {
        if (SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container) {
            container.getInterpolation().receiveInfo(msSinceLast, gameTick, stopped);
        }
    }
}
