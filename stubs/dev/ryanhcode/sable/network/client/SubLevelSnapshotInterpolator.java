// Stand-in for Sable's SubLevelSnapshotInterpolator (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.network.client;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.List;

/** Buffers the server's pose snapshots of one sub-level and samples between them. */
public class SubLevelSnapshotInterpolator {
    private static final int MAX_SNAPSHOTS = 32;

    /** Snapshots in arrival order; guarded by synchronizing on the list. */
    public final List<Snapshot> buffer = new ArrayList<>();
    private final Pose3d interpolatedPose = new Pose3d();

    public record Snapshot(int gameTick, Pose3dc pose) {
    }

    public void receiveSnapshot(int gameTick, Pose3dc data) {
        synchronized (buffer) {
            buffer.add(new Snapshot(gameTick, new Pose3d(data)));
            while (buffer.size() > MAX_SNAPSHOTS) {
                buffer.remove(0);
            }
        }
        getSampleAt(gameTick);
    }

    public Pose3dc getInterpolatedPose() {
        return interpolatedPose;
    }

    /** Samples the buffered poses at {@code tick} (held at the ends) into the interpolated pose. */
    public Pose3d getSampleAt(double tick) {
        synchronized (buffer) {
            Snapshot before = null;
            Snapshot after = null;
            for (Snapshot snapshot : buffer) {
                if (snapshot.gameTick() <= tick && (before == null || snapshot.gameTick() > before.gameTick())) {
                    before = snapshot;
                }
                if (snapshot.gameTick() >= tick && (after == null || snapshot.gameTick() < after.gameTick())) {
                    after = snapshot;
                }
            }
            if (before != null && after != null && after.gameTick() > before.gameTick()) {
                double factor = (tick - before.gameTick()) / (after.gameTick() - before.gameTick());
                return before.pose().lerp(after.pose(), factor, interpolatedPose);
            }
            Snapshot only = before != null ? before : after;
            return only == null ? interpolatedPose : interpolatedPose.set(only.pose());
        }
    }
}
