// Stand-in for Sable's SubLevelSerializer (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
// The plot's blocks are saved per plot-local chunk and section: a palette of block ids and one long per
// non-air block (its index in the section << 32 | its palette entry).
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SubLevelSerializer {
    /** Saves a sub-level (with the linked ones listed, none kept here) to NBT. */
    public static SubLevelData toData(ServerSubLevel subLevel, List<ServerSubLevel> linked) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", subLevel.getUniqueId());
        Pose3dc pose = subLevel.logicalPose();
        CompoundTag poseTag = new CompoundTag();
        poseTag.put("position", vector(pose.position()));
        CompoundTag orientation = vector(new Vector3d(pose.orientation().x(), pose.orientation().y(),
                pose.orientation().z()));
        orientation.putDouble("w", pose.orientation().w());
        poseTag.put("orientation", orientation);
        poseTag.put("scale", vector(pose.scale()));
        poseTag.put("rotation_point", vector(pose.rotationPoint()));
        tag.put("pose", poseTag);

        ChunkPos plotPos = subLevel.getPlot().plotPos;
        Vector2i origin = SubLevelContainer.getContainer(subLevel.getLevel()).getOrigin();
        CompoundTag plot = new CompoundTag();
        plot.putInt("plot_x", plotPos.x - origin.x);
        plot.putInt("plot_z", plotPos.z - origin.y);
        plot.putInt("log_size", SubLevelContainer.getContainer(subLevel.getLevel()).getLogSize());
        plot.put("chunks", saveBlocks(subLevel));
        tag.put("plot", plot);
        if (subLevel.getName() != null) {
            tag.putString("name", subLevel.getName());
        }
        if (subLevel.getUserDataTag() != null) {
            tag.put("user_data", subLevel.getUserDataTag());
        }
        return new SubLevelData(tag);
    }

    /** Loads saved data into its plot slot of {@code level} ({@code null} without a container or a free slot). */
    public static ServerSubLevel fullyLoad(ServerLevel level, SubLevelData data) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        CompoundTag tag = data.fullTag();
        CompoundTag plot = tag.getCompound("plot");
        int x = plot.getInt("plot_x");
        int z = plot.getInt("plot_z");
        if (container == null || container.getSubLevel(x, z) != null) {
            return null;
        }
        CompoundTag poseTag = tag.getCompound("pose");
        Pose3d pose = new Pose3d();
        read(poseTag.getCompound("position"), pose.position());
        CompoundTag orientation = poseTag.getCompound("orientation");
        pose.orientation().set(orientation.getDouble("x"), orientation.getDouble("y"), orientation.getDouble("z"),
                orientation.getDouble("w"));
        read(poseTag.getCompound("scale"), pose.scale());
        read(poseTag.getCompound("rotation_point"), pose.rotationPoint());
        ServerSubLevel subLevel = (ServerSubLevel) container.allocateSubLevel(tag.getUUID("uuid"), x, z, pose);
        if (tag.contains("name")) {
            subLevel.setName(tag.getString("name"));
        }
        if (tag.contains("user_data")) {
            subLevel.setUserDataTag(tag.getCompound("user_data"));
        }
        loadBlocks(level, subLevel, plot.getCompound("chunks"));
        subLevel.updateBoundingBox();
        subLevel.updateLastPose();
        return subLevel;
    }

    private static CompoundTag saveBlocks(ServerSubLevel subLevel) {
        CompoundTag chunks = new CompoundTag();
        LevelPlot plot = subLevel.getPlot();
        BoundingBox3ic bounds = plot.getBoundingBox();
        if (bounds == null) {
            return chunks;
        }
        ServerLevel level = subLevel.getLevel();
        ChunkPos min = plot.getChunkMin();
        Map<String, Map<Integer, List<long[]>>> entries = new TreeMap<>();
        Map<String, Map<Integer, List<Block>>> palettes = new TreeMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
                new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()))) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            String chunkKey = ((pos.getX() >> 4) - min.x) + "," + ((pos.getZ() >> 4) - min.z);
            int section = (pos.getY() - level.getMinBuildHeight()) >> 4;
            List<Block> palette = palettes.computeIfAbsent(chunkKey, k -> new TreeMap<>())
                    .computeIfAbsent(section, k -> new ArrayList<>());
            if (!palette.contains(state.getBlock())) {
                palette.add(state.getBlock());
            }
            long index = (pos.getY() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getX() & 15;
            entries.computeIfAbsent(chunkKey, k -> new TreeMap<>()).computeIfAbsent(section, k -> new ArrayList<>())
                    .add(new long[] {index << 32 | palette.indexOf(state.getBlock())});
        }
        for (String chunkKey : entries.keySet()) {
            CompoundTag sections = new CompoundTag();
            for (Map.Entry<Integer, List<long[]>> section : entries.get(chunkKey).entrySet()) {
                ListTag palette = new ListTag();
                for (Block block : palettes.get(chunkKey).get(section.getKey())) {
                    CompoundTag entry = new CompoundTag();
                    entry.putInt("id", BuiltInRegistries.BLOCK.getId(block));
                    palette.add(entry);
                }
                CompoundTag states = new CompoundTag();
                states.put("palette", palette);
                states.putLongArray("data", section.getValue().stream().mapToLong(e -> e[0]).toArray());
                CompoundTag sectionTag = new CompoundTag();
                sectionTag.put("block_states", states);
                sections.put(String.valueOf(section.getKey()), sectionTag);
            }
            CompoundTag chunk = new CompoundTag();
            chunk.put("sections", sections);
            chunks.put(chunkKey, chunk);
        }
        return chunks;
    }

    /** Places the saved blocks in the sub-level's plot and sets the plot's bounds around them. */
    private static void loadBlocks(ServerLevel level, ServerSubLevel subLevel, CompoundTag chunks) {
        ChunkPos min = subLevel.getPlot().getChunkMin();
        BoundingBox3i bounds = null;
        for (String chunkKey : chunks.getAllKeys()) {
            String[] xz = chunkKey.split(",");
            int baseX = (min.x + Integer.parseInt(xz[0])) << 4;
            int baseZ = (min.z + Integer.parseInt(xz[1])) << 4;
            CompoundTag sections = chunks.getCompound(chunkKey).getCompound("sections");
            for (String sectionKey : sections.getAllKeys()) {
                int baseY = level.getMinBuildHeight() + (Integer.parseInt(sectionKey) << 4);
                CompoundTag states = sections.getCompound(sectionKey).getCompound("block_states");
                ListTag palette = states.getList("palette", Tag.TAG_COMPOUND);
                for (long entry : states.getLongArray("data")) {
                    int index = (int) (entry >>> 32);
                    BlockPos pos = new BlockPos(baseX + (index & 15), baseY + (index >> 8 & 15), baseZ + (index >> 4 & 15));
                    Block block = BuiltInRegistries.BLOCK.byId(palette.getCompound((int) entry).getInt("id"));
                    level.setBlock(pos, block.defaultBlockState(), 3);
                    bounds = bounds == null ? new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ())
                            : new BoundingBox3i(Math.min(bounds.minX, pos.getX()), Math.min(bounds.minY, pos.getY()),
                            Math.min(bounds.minZ, pos.getZ()), Math.max(bounds.maxX, pos.getX()),
                            Math.max(bounds.maxY, pos.getY()), Math.max(bounds.maxZ, pos.getZ()));
                }
            }
        }
        subLevel.getPlot().setBoundingBox(bounds);
    }

    private static CompoundTag vector(Vector3dc v) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", v.x());
        tag.putDouble("y", v.y());
        tag.putDouble("z", v.z());
        return tag;
    }

    private static void read(CompoundTag tag, Vector3d dest) {
        dest.set(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }
}
