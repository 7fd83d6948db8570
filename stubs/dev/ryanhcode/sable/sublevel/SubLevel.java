// Stand-in for Sable's SubLevel (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;

import java.util.UUID;

/** A physics body whose blocks live in a plot of its level; placed in the world by its pose. */
public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final LevelPlot plot;
    protected final Pose3d logicalPose = new Pose3d();
    protected final Pose3d lastPose = new Pose3d();
    private BoundingBox3d boundingBox;
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId, LevelPlot plot, Pose3dc pose) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = plot;
        plot.setSubLevel(this);
        logicalPose.set(pose);
        lastPose.set(pose);
        updateBoundingBox();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Level getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public Pose3dc lastPose() {
        return lastPose;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Called by the container when the sub-level leaves it. */
    public void markRemoved(SubLevelRemovalReason reason) {
        removed = true;
    }

    /** World-space bounds of the plot's blocks under the logical pose ({@code null} for an empty plot). */
    public BoundingBox3dc boundingBox() {
        return boundingBox;
    }

    /** Recomputes the world bounds from the plot bounds and the logical pose. */
    public void updateBoundingBox() {
        BoundingBox3ic local = plot.getBoundingBox();
        if (local == null || local.volume() <= 0) {
            boundingBox = null;
            return;
        }
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            Vector3d corner = logicalPose.transformPosition(new Vector3d(
                    (i & 1) == 0 ? local.minX() : local.maxX() + 1.0,
                    (i & 2) == 0 ? local.minY() : local.maxY() + 1.0,
                    (i & 4) == 0 ? local.minZ() : local.maxZ() + 1.0));
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        boundingBox = new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The pose at the end of the previous tick becomes the current one. */
    public void updateLastPose() {
        lastPose.set(logicalPose);
    }
}
