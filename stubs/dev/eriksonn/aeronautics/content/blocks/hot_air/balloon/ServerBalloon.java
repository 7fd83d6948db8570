// Stand-in for Create Aeronautics' ServerBalloon (the mod is not rebuilt): only the members CyneRa calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon;

import java.util.List;

import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class ServerBalloon extends Balloon {
    /** Lift (pressure-scaled) from the last {@link #applyForces} call. */
    protected double appliedLift;

    public ServerBalloon(BlockPos controllerPos, BoundingBox3i bounds, List<LiftingGasHolder> gasData) {
        super(controllerPos, bounds, gasData);
    }

    /** Cells enclosed by the balloon's bounds. */
    public int getCapacity() {
        return (bounds.maxX - bounds.minX + 1) * (bounds.maxY - bounds.minY + 1) * (bounds.maxZ - bounds.minZ + 1);
    }

    public double getTotalFilledVolume() {
        double total = 0;
        for (LiftingGasHolder holder : gasData) {
            total += holder.data().amount;
        }
        return total;
    }

    public double getTotalTargetVolume() {
        double total = 0;
        for (LiftingGasHolder holder : gasData) {
            total += holder.data().target;
        }
        return total;
    }

    /** One unit of lift per filled block of gas. */
    public double getTotalLift() {
        return getTotalFilledVolume();
    }

    public Vec3 getCenter() {
        return new Vec3((bounds.minX + bounds.maxX + 1) / 2.0, (bounds.minY + bounds.maxY + 1) / 2.0,
                (bounds.minZ + bounds.maxZ + 1) / 2.0);
    }

    /**
     * Lift scaled by the air pressure at the balloon's centre, where the hull holding it puts it in the
     * world (handing it to the physics body is Sable's work).
     */
    public void applyForces(Level level) {
        Vec3 centre = getCenter();
        Vector3d position = new Vector3d(centre.x, centre.y, centre.z);
        SubLevel hull = Sable.HELPER.getContaining(level, controllerPos);
        if (hull != null) {
            hull.logicalPose().transformPosition(position);
        }
        appliedLift = getTotalLift() * DimensionPhysicsData.getAirPressure(level, position);
    }
}
