// Stand-in for Sable's ClientSableInterpolationState (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.network.client;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

/** A client container's playback clock over the server's snapshot ticks. */
public class ClientSableInterpolationState {
    public double mostRecentInterpolationTick;
    public double lastInterpolationTick;
    private int latestGameTick;
    private boolean stopped;

    public void receiveSnapshot(ClientSubLevel subLevel, int gameTick, Pose3dc pose, PacketReceiveMode mode) {
        subLevel.getInterpolator().receiveSnapshot(gameTick, pose);
        latestGameTick = Math.max(latestGameTick, gameTick);
    }

    public void receiveInfo(int msSinceLast, int gameTick, boolean stopped) {
        latestGameTick = Math.max(latestGameTick, gameTick);
        this.stopped = stopped;
    }

    /** Advances the playback by one tick, never past the newest server tick. */
    public void tick() {
        lastInterpolationTick = mostRecentInterpolationTick;
        if (!stopped) {
            mostRecentInterpolationTick = Math.min(mostRecentInterpolationTick + 1.0, latestGameTick);
        }
    }
}
