// Stand-in for Sable's SubLevelHoldingChunkMap (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.level.ChunkPos;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Sub-levels put aside because the ground under them is unloaded, keyed by the missing chunk. */
public class SubLevelHoldingChunkMap {
    private final Map<UUID, ChunkPos> held = new HashMap<>();

    public void moveToUnloaded(ServerSubLevel subLevel, ChunkPos missingChunk) {
        held.put(subLevel.getUniqueId(), missingChunk);
    }
}
