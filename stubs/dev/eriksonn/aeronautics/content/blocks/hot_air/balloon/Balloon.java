// Stand-in for Create Aeronautics' Balloon (the mod is not rebuilt): only the members CyneRa calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon;

import java.util.ArrayList;
import java.util.List;

import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import net.minecraft.core.BlockPos;

public class Balloon {
    protected final BlockPos controllerPos;
    protected final BoundingBox3i bounds;
    protected final List<LiftingGasHolder> gasData;

    public Balloon(BlockPos controllerPos, BoundingBox3i bounds, List<LiftingGasHolder> gasData) {
        this.controllerPos = controllerPos;
        this.bounds = bounds;
        this.gasData = new ArrayList<>(gasData);
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    public BoundingBox3i getBounds() {
        return bounds;
    }

    public List<LiftingGasHolder> getGasData() {
        return gasData;
    }

    /** The gas simulation is the mod's: no-op here. */
    public void tick() {
    }
}
