package dev.cynera.immersive_portals_sable.transit;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The read face of cross-level plot visibility: off-plot (world) queries that target a hull's plot resolve to the
 * HOUSING level's grid via {@link SubLevelCrossingPick}. Reads are resolved by position; anything that is not over a
 * hull's plot in another level passes through untouched.
 */
public final class SubLevelPlotBlockReads {
    /** Only positions with |x| beyond this can lie in plot space (cheap pre-filter). */
    private static final int PLOT_GRID_DISTANCE = 1_000_000;

    private SubLevelPlotBlockReads() {
    }

    /**
     * The level housing the hull whose plot contains {@code pos}, as seen from the client-side {@code viewer}; or
     * {@code null} when there is none, it is the viewer itself, or the lookup fails.
     */
    public static Level housingLevelFor(Level viewer, BlockPos pos) {
        if (viewer == null || !viewer.isClientSide() || pos == null) {
            return null;
        }
        if (Math.abs(pos.getX()) <= PLOT_GRID_DISTANCE) {
            return null;
        }
        try {
            SubLevel hull = SubLevelCrossingPick.containingAcrossLevels(viewer, Vec3.atCenterOf(pos));
            if (hull == null || hull.isRemoved()) {
                return null;
            }
            Level housing = hull.getLevel();
            return (housing == null || housing == viewer) ? null : housing;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static BlockState acrossLevels(Level viewer, BlockPos pos, BlockState answer) {
        if (answer == null || !answer.isAir()) {
            return answer;
        }
        if (viewer == null || !viewer.isClientSide() || pos == null) {
            return answer;
        }
        if (Math.abs(pos.getX()) <= PLOT_GRID_DISTANCE) {
            // Not plot space: an AIR answer here is genuinely air.
            return answer;
        }
        try {
            SubLevel hull = SubLevelCrossingPick.containingAcrossLevels(viewer, Vec3.atCenterOf(pos));
            if (hull == null || hull.isRemoved()) {
                return answer;
            }
            Level housing = hull.getLevel();
            if (housing == null || housing == viewer) {
                return answer;
            }
            return housing.getBlockState(pos);
        } catch (Throwable ignored) {
            // A failed lookup must never corrupt the read.
            return answer;
        }
    }

}
