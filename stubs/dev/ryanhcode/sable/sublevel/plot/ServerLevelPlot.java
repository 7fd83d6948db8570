// Stand-in for Sable's ServerLevelPlot (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(ChunkPos plotPos, int logSize) {
        super(plotPos, logSize);
    }

    @Override
    public ServerSubLevel getSubLevel() {
        return (ServerSubLevel) super.getSubLevel();
    }
}
