// Stand-in for Create Aeronautics' BlockEntityLiftingGasProvider (the mod is not rebuilt): only the members CyneRa calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon;

public class BlockEntityLiftingGasProvider extends BlockEntity {
    protected Balloon balloon;

    public BlockEntityLiftingGasProvider(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Balloon getBalloon() {
        return balloon;
    }

    /** Tracing the envelope above the emitter is the mod's world work: no-op here. */
    public void doRaycast() {
    }

    /** Joining a balloon needs the traced envelope (see {@link #doRaycast}): no-op here. */
    public void tryJoinBalloon() {
    }

    /** Creating a balloon needs the traced envelope (see {@link #doRaycast}): no-op here. */
    public void tryCreateBalloon() {
    }
}
