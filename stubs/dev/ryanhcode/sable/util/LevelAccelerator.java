// Stand-in for Sable's LevelAccelerator (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;

/** Block reads of a level with a cache. */
public class LevelAccelerator {
    private final Level level;
    private final Map<Long, BlockState> cache = new HashMap<>();

    public LevelAccelerator(Level level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return cache.computeIfAbsent(pos.asLong(), key -> level.getBlockState(pos));
    }

    public void clearCache() {
        cache.clear();
    }
}
