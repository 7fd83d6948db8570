// Stand-in for Create Aeronautics' SavedBalloon (the mod is not rebuilt): only the members CyneRa calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map;

import java.util.List;

import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import net.minecraft.core.BlockPos;

public record SavedBalloon(BoundingBox3i bounds, BlockPos controllerPos, List<LiftingGasHolder> gasData) {
}
