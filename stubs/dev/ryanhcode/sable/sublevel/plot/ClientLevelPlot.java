// Stand-in for Sable's ClientLevelPlot (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.world.level.ChunkPos;

public class ClientLevelPlot extends LevelPlot {
    public ClientLevelPlot(ChunkPos plotPos, int logSize) {
        super(plotPos, logSize);
    }

    @Override
    public ClientSubLevel getSubLevel() {
        return (ClientSubLevel) super.getSubLevel();
    }
}
