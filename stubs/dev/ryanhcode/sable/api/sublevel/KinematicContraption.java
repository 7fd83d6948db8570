// Stand-in for Sable's KinematicContraption (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.physics.floating_block.FloatingClusterContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import org.joml.Quaterniond;
import org.joml.Vector3dc;

import java.util.Map;

/** A block body moved by its owner (not simulated), that other bodies collide with. */
public interface KinematicContraption {
    void sable$getLocalBounds(BoundingBox3i bounds);

    BlockGetter sable$blockGetter();

    MassTracker sable$getMassTracker();

    Vector3dc sable$getPosition(double alpha);

    Quaterniond sable$getOrientation(double alpha);

    Map<BlockPos, BlockSubLevelLiftProvider.LiftProviderContext> sable$liftProviders();

    FloatingClusterContainer sable$getFloatingClusterContainer();

    boolean sable$shouldCollide();

    boolean sable$isValid();
}
