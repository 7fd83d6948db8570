// Stand-in for Sable's SubLevelSerializer (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
// Chunk contents are the game's chunk storage work: the "chunks" compound stays as the data carries it.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.List;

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
        plot.put("chunks", new CompoundTag());
        tag.put("plot", plot);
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
        if (tag.contains("user_data")) {
            subLevel.setUserDataTag(tag.getCompound("user_data"));
        }
        return subLevel;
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
