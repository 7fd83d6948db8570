// Stand-in for Sable's VoxelNeighborhoodState (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.physics.chunk;

import dev.ryanhcode.sable.util.LevelAccelerator;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Which of a voxel's 27 neighbourhood cells (itself included) are solid, as a bit mask. */
public class VoxelNeighborhoodState {
    public static final VoxelNeighborhoodState EMPTY = new VoxelNeighborhoodState(0);

    private final int mask;

    public VoxelNeighborhoodState(int mask) {
        this.mask = mask;
    }

    public static VoxelNeighborhoodState getState(LevelAccelerator accelerator, BlockPos pos, LevelChunk chunk) {
        int mask = 0;
        int bit = 0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++, bit++) {
                    if (!accelerator.getBlockState(pos.offset(dx, dy, dz)).isAir()) {
                        mask |= 1 << bit;
                    }
                }
            }
        }
        return mask == 0 ? EMPTY : new VoxelNeighborhoodState(mask);
    }
}
