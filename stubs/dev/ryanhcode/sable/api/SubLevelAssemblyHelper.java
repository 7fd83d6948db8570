// Stand-in for Sable's SubLevelAssemblyHelper (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SubLevelAssemblyHelper {
    private static final int MOVE_FLAGS = 3;

    /**
     * Moves the blocks into a free plot of the level's container and returns the new sub-level, placed so the
     * blocks keep their world position ({@code null} without a container or a free slot).
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks,
                                                BoundingBox3i bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        int slot = container.getOccupancy().nextClearBit(0);
        int side = container.getIndex(0, 1);
        if (slot >= side * side) {
            return null;
        }
        int slotX = slot % side;
        int slotZ = slot / side;
        int plotSpan = 16 << container.getLogSize();
        ChunkPos plotChunk = new ChunkPos(((container.getOrigin().x + slotX) << container.getLogSize()),
                ((container.getOrigin().y + slotZ) << container.getLogSize()));
        int dx = plotChunk.x * 16 + plotSpan / 2 - anchor.getX();
        int dz = plotChunk.z * 16 + plotSpan / 2 - anchor.getZ();

        // The pose maps the plot copy back onto where the blocks stood.
        Pose3d pose = new Pose3d();
        pose.rotationPoint().set(anchor.getX() + dx + 0.5, anchor.getY() + 0.5, anchor.getZ() + dz + 0.5);
        pose.position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        ServerSubLevel subLevel = (ServerSubLevel) container.allocateSubLevel(UUID.randomUUID(), slotX, slotZ, pose);

        List<BlockPos> moved = new ArrayList<>();
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            level.setBlock(pos.offset(dx, 0, dz), state, MOVE_FLAGS);
            moved.add(pos);
        }
        for (BlockPos pos : moved) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        }
        subLevel.getPlot().setBoundingBox(new BoundingBox3i(bounds.minX + dx, bounds.minY, bounds.minZ + dz,
                bounds.maxX + dx, bounds.maxY, bounds.maxZ + dz));
        subLevel.updateBoundingBox();
        subLevel.updateLastPose();
        return subLevel;
    }
}
