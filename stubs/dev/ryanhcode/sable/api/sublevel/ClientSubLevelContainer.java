// Stand-in for Sable's ClientSubLevelContainer (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector2i;

import java.util.List;
import java.util.UUID;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final ClientSableInterpolationState interpolation = new ClientSableInterpolationState();

    public ClientSubLevelContainer(ClientLevel level, Vector2i origin, int side, int logSize) {
        super(level, origin, side, logSize);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ClientSubLevel> getAllSubLevels() {
        return (List<ClientSubLevel>) super.getAllSubLevels();
    }

    public ClientSableInterpolationState getInterpolation() {
        return interpolation;
    }

    @Override
    protected SubLevel createSubLevel(UUID uuid, ChunkPos plotPos, Pose3d pose) {
        return new ClientSubLevel(getLevel(), uuid, new ClientLevelPlot(plotPos, getLogSize()), pose);
    }
}
