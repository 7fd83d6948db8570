package dev.cynera.aeronautics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.TestServer;
import dev.cynera.AppliedMixin;
import dev.cynera.aeronautics.mixin.ServerBalloonLiftTrimMixin;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.ServerBalloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.SavedBalloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasData;
import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transit lab drives a hull carrying a hot-air balloon through a nether portal; the balloon is
 * carried, and its pressure query (through ServerBalloonLiftTrimMixin, merged onto the balloon) gives the
 * same lift after the crossing as before, though the hull arrives about a hundred blocks higher.
 */
class BalloonCrossingTest {

    @TempDir
    Path configDir;

    @Test
    void theBalloonIsCarriedAndKeepsItsLiftAcrossANetherCrossing() throws Exception {
        TestServer host = TestServer.start("aeronautics");
        host.load.loadConfig(configDir);
        MinecraftServer server = host.server;
        ServerLevel overworld = host.overworld;
        ServerLevel nether = host.nether;
        ServerPlayer player = host.player;
        var op = player.createCommandSourceStack().withPermission(2);
        server.getCommands().getDispatcher().execute("cynera transit stage nether", op);
        ServerSubLevel hull = SubLevelContainer.getContainer(overworld).getAllSubLevels().getFirst();

        // A filled envelope over the deck, its burner on the deck.
        BoundingBox3ic deck = hull.getPlot().getBoundingBox();
        BlockPos burner = new BlockPos(deck.minX(), deck.maxY() + 1, deck.minZ());
        BoundingBox3i envelope = new BoundingBox3i(deck.minX(), deck.maxY() + 2, deck.minZ(),
                deck.minX() + 2, deck.maxY() + 4, deck.minZ() + 2);
        ServerBalloon balloon = balloon(burner, envelope, List.of(new LiftingGasHolder("hot_air", new LiftingGasData(27, 27, 0))));
        BalloonMap.MAP.get(overworld).getBalloons().add(balloon);
        double before = lift(balloon, overworld, hull);

        server.getCommands().getDispatcher().execute("cynera transit go 4", op);
        for (int tick = 0; tick < 400 && SubLevelContainer.getContainer(nether).getAllSubLevels().isEmpty(); tick++) {
            server.tickServer(() -> true);
        }
        ServerSubLevel arrived = SubLevelContainer.getContainer(nether).getAllSubLevels().getFirst();
        assertTrue(hull.isRemoved() && SubLevelContainer.getContainer(overworld).getAllSubLevels().isEmpty());

        // Carried: the nether's record of not-yet-loaded balloons holds it, in the arrived hull's plot.
        List<SavedBalloon> records = BalloonMap.MAP.get(nether).getUnloadedBalloons();
        assertEquals(1, records.size());
        SavedBalloon record = records.getFirst();
        assertTrue(arrived.getPlot().contains(record.controllerPos().getX(), record.controllerPos().getZ()));
        assertEquals(27, record.gasData().getFirst().data().amount);
        // Aeronautics rebuilds the balloon from its record when its blocks load.
        ServerBalloon reloaded = balloon(record.controllerPos(), (BoundingBox3i) record.bounds(), record.gasData());
        assertTrue(arrived.logicalPose().position().y() - hull.logicalPose().position().y() > 50, "arrived much higher");
        assertEquals(before, lift(reloaded, nether, arrived), before * 1e-6);
    }

    private static ServerBalloon balloon(BlockPos burner, BoundingBox3i envelope, List<LiftingGasHolder> gas) throws Exception {
        return (ServerBalloon) AppliedMixin.instance(ServerBalloonLiftTrimMixin.class, ServerBalloon.class,
                new Class<?>[] {BlockPos.class, BoundingBox3i.class, List.class}, burner, envelope, gas);
    }

    /** The balloon's lift as its applyForces reads it: the pressure query at its world centre goes through the mixin. */
    private static double lift(ServerBalloon balloon, ServerLevel level, ServerSubLevel hull) throws Exception {
        Vec3 centre = balloon.getCenter();
        Vector3d world = hull.logicalPose().transformPosition(new Vector3d(centre.x, centre.y, centre.z));
        Operation<Double> query = args -> DimensionPhysicsData.getAirPressure((Level) args[0], (Vector3dc) args[1]);
        return balloon.getTotalLift() * (double) AppliedMixin.call(balloon, "mic$pressureAtTrimmedHeight", level, world, query);
    }
}
