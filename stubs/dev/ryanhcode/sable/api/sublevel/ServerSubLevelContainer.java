// Stand-in for Sable's ServerSubLevelContainer (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector2i;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelTrackingSystem trackingSystem = new SubLevelTrackingSystem();

    public ServerSubLevelContainer(ServerLevel level, Vector2i origin, int side, int logSize) {
        super(level, origin, side, logSize);
        this.physicsSystem = new SubLevelPhysicsSystem(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerSubLevel> getAllSubLevels() {
        return (List<ServerSubLevel>) super.getAllSubLevels();
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public SubLevelTrackingSystem trackingSystem() {
        return trackingSystem;
    }

    /** The online players tracking the sub-level whose plot holds this chunk. */
    public List<ServerPlayer> getPlayersTracking(ChunkPos pos) {
        List<ServerPlayer> players = new ArrayList<>();
        LevelPlot plot = getPlot(pos);
        if (plot instanceof ServerLevelPlot serverPlot && serverPlot.getSubLevel() != null) {
            for (UUID id : serverPlot.getSubLevel().getTrackingPlayers()) {
                ServerPlayer player = getLevel().getServer().getPlayerList().getPlayer(id);
                if (player != null) {
                    players.add(player);
                }
            }
        }
        return players;
    }

    @Override
    protected SubLevel createSubLevel(UUID uuid, ChunkPos plotPos, Pose3d pose) {
        return new ServerSubLevel(getLevel(), uuid, new ServerLevelPlot(plotPos, getLogSize()), pose);
    }
}
