// Stand-in for Sable's ClientSubLevel (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
// It also implements the mod's ClientSubLevelAccessor, which the mixin runtime adds in the game (none runs here).
package dev.ryanhcode.sable.sublevel;

import dev.cynera.immersive_portals_sable.mixin.ClientSubLevelAccessor;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import net.minecraft.client.multiplayer.ClientLevel;

import java.util.UUID;

public class ClientSubLevel extends SubLevel implements ClientSubLevelAccessor {
    private final SubLevelSnapshotInterpolator interpolator = new SubLevelSnapshotInterpolator();
    private final Pose3d renderPose = new Pose3d();
    private float lastRenderPosePartialTick = -1.0F;
    private SubLevelRenderData renderData;
    private boolean stopped;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, ClientLevelPlot plot, Pose3dc pose) {
        super(level, uniqueId, plot, pose);
        renderPose.set(pose);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    @Override
    public ClientLevelPlot getPlot() {
        return (ClientLevelPlot) super.getPlot();
    }

    public SubLevelSnapshotInterpolator getInterpolator() {
        return interpolator;
    }

    /** The pose last published for rendering. */
    public Pose3dc renderPose() {
        return renderPose;
    }

    /** The pose between the last and the logical pose at {@code partialTick}. */
    public Pose3dc renderPose(float partialTick) {
        if (partialTick != lastRenderPosePartialTick) {
            lastPose.lerp(logicalPose, partialTick, renderPose);
            lastRenderPosePartialTick = partialTick;
        }
        return renderPose;
    }

    public SubLevelRenderData getRenderData() {
        return renderData;
    }

    /** Replaces the render data with a fresh one for the current plot (meshing itself is the renderer's work). */
    public void updateRenderData() {
        renderData = new VanillaChunkedSubLevelRenderData(this);
    }

    /** Advances one client tick: the logical pose follows the interpolated snapshots. */
    public void tick() {
        updateLastPose();
        if (!stopped) {
            logicalPose.set(interpolator.getInterpolatedPose());
        }
        lastRenderPosePartialTick = -1.0F;
        forceUpdateBounds();
    }

    /** The server stopped moving this sub-level: it stays at its current pose. */
    public void receiveServerMovementStop() {
        stopped = true;
        lastPose.set(logicalPose);
    }

    public void forceUpdateBounds() {
        updateBoundingBox();
    }

    @Override
    public void mic$setLastRenderPosePartialTick(float partialTick) {
        lastRenderPosePartialTick = partialTick;
    }
}
