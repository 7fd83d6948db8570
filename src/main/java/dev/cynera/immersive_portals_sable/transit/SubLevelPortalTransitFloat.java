/*
 * Scripts a flight test for a balloon-lifted rig. addShipParts fits a burner, a redstone block and
 * an envelope canopy onto the staged deck. tick, called once per server tick, then drives a static
 * phase machine from filling through balancing, hovering and crossing to logging the aftermath.
 * All state is static, so one run is tracked per game session, and once DONE is reached tick
 * returns at once. The staged rig, its facing, its Overworld centre and the station-holding calls
 * come from SubLevelPortalTransitLab, while balloon and lift figures come from
 * AeronauticsBalloonTransferBridge; substep prints a short velocity trace that the CROSS phase
 * arms.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.aeronautics.AeronauticsBalloonTransferBridge;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.joml.Vector3d;

/**
 * The flying variant of the transit lab (see
 * {@link SubLevelPortalTransitLab}): the staged rig carries a Create
 * Aeronautics balloon and crosses the frame under its own lift.
 *
 * <p>The sequence it runs:
 * <ol>
 *   <li>{@code FILL} - hold the rig on station while the burner fills the
 *       balloon;</li>
 *   <li>{@code BALANCE} - set the burner output to carry the rig's mass, wait
 *       for the balloon to settle, then let go of the vertical axis;</li>
 *   <li>{@code HOVER} - log the hover, then drive through the frame;</li>
 *   <li>{@code CROSS} - watch the crossing until the rig leaves the Overworld;</li>
 *   <li>{@code AFTER} - log height, fall speed and lift after the crossing and
 *       report the result.</li>
 * </ol>
 *
 * <p>Gated behind the {@code CYNERA_TRANSIT_LAB_FLOAT} environment variable.
 */
final class SubLevelPortalTransitFloat {
    private static final String ENV = "CYNERA_TRANSIT_LAB_FLOAT";
    /**
     * Read once at class load; only the variable's presence counts, never its value.
     */
    private static final boolean ENABLED = System.getenv(ENV) != null;

    private enum Phase { FILL, BALANCE, HOVER, CROSS, AFTER, DONE }

    private static Phase phase = Phase.FILL;
    /**
     * Ticks spent in the current phase; next resets it to 0 and tick increments it before the
     * switch, so the first tick of every phase, FILL included, sees 1.
     */
    private static int phaseTicks;

    /**
     * hoverHeight and liftBefore are captured when HOVER ends; arrivalHeight, lowestAfter,
     * highestAfter, fastestFall and ticksWithoutLift are reset on crossing and updated through
     * AFTER.
     */
    private static double hoverHeight;
    private static double arrivalHeight;
    private static double lowestAfter;
    private static double highestAfter;
    private static double fastestFall;
    private static double liftBefore;
    private static int ticksWithoutLift;
    /**
     * straddleShot and traced are one-shot latches for the CROSS phase; traceSubsteps is the
     * number of trace lines substep still has to print.
     */
    private static boolean straddleShot;
    private static boolean traced;
    private static int traceSubsteps;

    private SubLevelPortalTransitFloat() {
    }

    static boolean isEnabled() {
        return ENABLED;
    }

    static int frameInnerHeight() {
        return 13;
    }

    /**
     * Adds the balloon parts to the staged rig: an adjustable burner above the
     * centre of the deck, a redstone block behind it and a white envelope
     * canopy over both.
     */
    static void addShipParts(ServerLevel level, BlockPos centre, Direction facing,
                             List<BlockPos> blocks, BoundingBox3i bounds) {
        // block maps unknown ids to null, so without Aeronautics the rig is left unfitted.
        Block burner = block("aeronautics:adjustable_burner");
        Block envelope = block("aeronautics:white_envelope");
        if (burner == null || envelope == null) {
            ImmersivePortalsSablePatch.LOGGER.warn(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] FLOAT: Create Aeronautics"
                    + " is not installed - nothing to fly.");
            return;
        }

        // place returns 1 only for a block it actually set, so placed counts new blocks, and the
        // logged canopy size subtracts the burner and the redstone block.
        int placed = 0;
        placed += place(level, centre.above(1), burner.defaultBlockState(), blocks, bounds);
        // The redstone block sits one step behind the burner, against the facing, at the same
        // height.
        placed += place(level, centre.relative(facing.getOpposite()).above(1),
            Blocks.REDSTONE_BLOCK.defaultBlockState(), blocks, bounds);
        // A 9x9 canopy: four-high walls around the edge and a roof six above the deck.
        for (int dx = -4; dx <= 4; dx++) {
            // dx and dz each run from -4 to 4, giving 81 columns; the 32 edge columns get walls at
            // heights 2 to 5 (128 blocks) and every column gets a roof block at 6, so at most 209
            // envelope blocks.
            for (int dz = -4; dz <= 4; dz++) {
                boolean wall = Math.abs(dx) == 4 || Math.abs(dz) == 4;
                if (wall) {
                    for (int up = 2; up <= 5; up++) {
                        placed += place(level, centre.offset(dx, up, dz),
                            envelope.defaultBlockState(), blocks, bounds);
                    }
                }
                placed += place(level, centre.offset(dx, 6, dz),
                    envelope.defaultBlockState(), blocks, bounds);
            }
        }
        ImmersivePortalsSablePatch.LOGGER.info(
            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] FLOAT: deck fitted with a burner"
                + " and a {}-block envelope canopy.", placed - 2);
    }

    private static Block block(String id) {
        // The block registry falls back to air for an unregistered id, so air here means absent.
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        return block == Blocks.AIR ? null : block;
    }

    private static int place(ServerLevel level, BlockPos pos, BlockState state,
                             List<BlockPos> blocks, BoundingBox3i bounds) {
        // Occupied positions and ones already listed are skipped, so a position is never counted
        // twice; on success the position is recorded and the bounds grow to include it.
        if (!level.getBlockState(pos).isAir() || blocks.contains(pos)) {
            return 0;
        }
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(pos, state, Block.UPDATE_ALL);
        blocks.add(pos);
        bounds.expandTo(pos.getX(), pos.getY(), pos.getZ());
        return 1;
    }

    static void tick(MinecraftServer server) {
        if (phase == Phase.DONE) {
            return;
        }
        // Until a rig is staged nothing advances, phaseTicks included.
        ServerSubLevel rig = SubLevelPortalTransitLab.stagedRig(server);
        if (rig == null) {
            return;
        }
        phaseTicks++;
        Vector3d position = rig.logicalPose().position();
        double height = position.y();
        // Null when there is no balloon; the logs read the array as [0] capacity, [1] filled
        // volume, [2] the volume BALANCE waits to match, [4] pressure, with [3] times [4] logged
        // as lift.
        double[] balloon = AeronauticsBalloonTransferBridge.largestBalloon(rig);

        switch (phase) {
            case FILL -> {
                if (phaseTicks == 1) {
                    // Station is held once, on the first FILL tick, and stays held through
                    // filling.
                    SubLevelPortalTransitLab.holdStation();
                }
                boolean inflated = balloon != null && balloon[1] > 1.0;
                // Waits for more than 1.0 m3 of fill or 400 ticks; after the timeout a balloon
                // that exists but barely filled still goes on to balance, and only a missing
                // balloon ends the run.
                if (!inflated && phaseTicks <= 400) {
                    return; // still filling
                }
                if (balloon == null) {
                    ImmersivePortalsSablePatch.LOGGER.warn(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] FLOAT: no balloon"
                            + " formed over the burner - giving up.");
                    finish();
                    return;
                }
                balance(rig, balloon);
                next(Phase.BALANCE);
            }
            case BALANCE -> {
                // Settled means the fill is within 0.4 percent of balloon[2]; for example with
                // balloon[2] at 250 the fill must lie strictly between 249 and 251.
                boolean settled = balloon != null && balloon[2] > 0.0
                    && Math.abs(balloon[1] - balloon[2]) < 0.004 * balloon[2];
                if (phaseTicks % 100 == 0 && balloon != null) {
                    log("filling: {} of {} m3", fmt(balloon[1]), fmt(balloon[2]));
                }
                // After 1200 ticks the vertical axis is freed whether or not the balloon settled,
                // and a lost balloon is logged instead of the lift figures.
                if (settled || phaseTicks > 1200) {
                    double mass = rig.getMassTracker().getMass();
                    if (balloon != null) {
                        log("balanced: mass {} kpg, lift {} kpg at pressure {} ({} of {} m3) - letting go"
                                + " of the vertical axis at y {}",
                            fmt(mass), fmt(balloon[3] * balloon[4]), fmt(balloon[4]),
                            fmt(balloon[1]), fmt(balloon[0]), fmt(height));
                    } else {
                        log("balloon lost: mass {} kpg - letting go of the vertical axis at y {}",
                            fmt(mass), fmt(height));
                    }
                    SubLevelPortalTransitLab.holdStationVerticalFree();
                    next(Phase.HOVER);
                }
            }
            case HOVER -> {
                if (phaseTicks % 40 == 0) {
                    log("hovering: y {} vy {} lift {}", fmt(height), fmt(verticalSpeed(rig)),
                        fmt(AeronauticsBalloonTransferBridge.liftNow(rig)));
                }
                // Move the watching camera into place, then take a shot just
                // before driving off.
                if (phaseTicks == 200) {
                    // The camera is placed at tick 200, 14 blocks to the right and 9 up, so it is
                    // in position for the shot at tick 239, one tick before driving off.
                    watch(server, 14.0, 9.0);
                }
                if (phaseTicks == 239) {
                    SubLevelPortalTransitShots.shot("float-hover");
                }
                if (phaseTicks >= 240) {
                    // Baseline height and lift are captured on the same tick the cruise starts at
                    // 2 blocks per second with the vertical axis still free.
                    hoverHeight = height;
                    liftBefore = AeronauticsBalloonTransferBridge.liftNow(rig);
                    log("hover baseline: y {} vy {} - driving through the frame at 2 b/s",
                        fmt(height), fmt(verticalSpeed(rig)));
                    SubLevelPortalTransitLab.resumeCruiseVerticalFree(2.0);
                    next(Phase.CROSS);
                }
            }
            case CROSS -> {
                if (phaseTicks % 20 == 0) {
                    log("approach: y {} vy {} lift {} in {}", fmt(height), fmt(verticalSpeed(rig)),
                        fmt(AeronauticsBalloonTransferBridge.liftNow(rig)),
                        rig.getLevel().dimension().location());
                }
                // Trace the next sixty physics substeps once the pivot nears the frame.
                if (traceSubsteps == 0 && !traced && alongToFrame(rig) > -0.35) {
                    traced = true;
                    traceSubsteps = 60;
                }
                // A value of -2.5 means the pivot is 2.5 blocks short of the staged centre along
                // the facing.
                if (!straddleShot && alongToFrame(rig) > -2.5) {
                    straddleShot = true;
                    // The pivot is still on the Overworld side of the frame.
                    SubLevelPortalTransitShots.shot("float-straddle");
                    SubLevelPortalTransitShots.logAmbient("straddling, before the pivot crosses", rig);
                }
                // Crossing is detected by the rig's level changing dimension; the AFTER figures
                // are seeded from the arrival height, and fastestFall starts at 0 so only downward
                // (negative) speeds lower it.
                if (rig.getLevel().dimension() != Level.OVERWORLD) {
                    arrivalHeight = height;
                    lowestAfter = height;
                    highestAfter = height;
                    fastestFall = 0.0;
                    ticksWithoutLift = 0;
                    log("CROSSED into {} at y {} (was y {} before the frame; lift before {}).",
                        rig.getLevel().dimension().location(), fmt(height), fmt(hoverHeight),
                        fmt(liftBefore));
                    next(Phase.AFTER);
                } else if (phaseTicks > 1600) {
                    log("the rig never crossed (y {}).", fmt(height));
                    finish();
                }
            }
            case AFTER -> {
                double lift = AeronauticsBalloonTransferBridge.liftNow(rig);
                double vy = verticalSpeed(rig);
                lowestAfter = Math.min(lowestAfter, height);
                highestAfter = Math.max(highestAfter, height);
                fastestFall = Math.min(fastestFall, vy);
                // Counts ticks whose lift is zero or less; ticks are not required to be
                // consecutive.
                if (lift <= 0.0) {
                    ticksWithoutLift++;
                }
                // Logs every tick for the first 20 ticks, then every 20th tick.
                if (phaseTicks <= 20 || phaseTicks % 20 == 0) {
                    log("after +{}t: y {} vy {} lift {} ({})", phaseTicks, fmt(height),
                        fmt(vy), fmt(lift), AeronauticsBalloonTransferBridge.describe(rig));
                }
                if (phaseTicks == 30) {
                    SubLevelPortalTransitShots.shot("float-crossed");
                    SubLevelPortalTransitShots.logAmbient("just crossed, stern still in the frame", rig);
                }
                if (phaseTicks == 200) {
                    // Calls holdStationVerticalFree again, as at the end of BALANCE, ten seconds
                    // after arrival.
                    SubLevelPortalTransitLab.holdStationVerticalFree();
                }
                // 400 ticks is the 20 s in the message at 20 ticks per second; fastestFall is
                // negated so that, for example, -0.80 is reported as a fall of 0.80.
                if (phaseTicks >= 400) {
                    log("RESULT: arrived at y {}, then ranged y {} .. {} over 20 s"
                            + " (sank {} at most, rose {} at most), fastest fall {} b/s,"
                            + " {} tick(s) without lift, lift {} -> {}.",
                        fmt(arrivalHeight), fmt(lowestAfter), fmt(highestAfter),
                        fmt(arrivalHeight - lowestAfter), fmt(highestAfter - arrivalHeight),
                        fmt(-fastestFall), ticksWithoutLift, fmt(liftBefore), fmt(lift));
                    finish();
                }
            }
            default -> {
            }
        }
    }

    /**
     * NaN until the first call, so a trace printed before any earlier call shows its change as
     * NaN.
     */
    private static double lastSubstepSpeed = Double.NaN;

    /**
     * Logs the rig's vertical speed per physics substep while a trace is
     * running, together with its change since the previous substep.
     */
    static void substep(ServerSubLevel rig, double verticalSpeed) {
        if (traceSubsteps <= 0) {
            // Even when no trace is running the speed is recorded, so the first traced line's
            // change is measured against the substep just before it.
            lastSubstepSpeed = verticalSpeed;
            return;
        }
        traceSubsteps--;
        log("substep in {}: vy {} (change {}), mass {}, lift {}",
            rig.getLevel().dimension().location().getPath(),
            String.format(java.util.Locale.ROOT, "%.4f", verticalSpeed),
            String.format(java.util.Locale.ROOT, "%+.4f", verticalSpeed - lastSubstepSpeed),
            fmt(rig.getMassTracker().getMass()),
            fmt(AeronauticsBalloonTransferBridge.liftNow(rig)));
        lastSubstepSpeed = verticalSpeed;
    }

    /**
     * Signed horizontal distance from the staged Overworld centre to the rig's
     * pivot, along the facing (negative while approaching).
     */
    private static double alongToFrame(ServerSubLevel rig) {
        Direction facing = SubLevelPortalTransitLab.stagedFacing;
        Vec3 centre = SubLevelPortalTransitLab.stagedOverworldCentre;
        // Returning -Double.MAX_VALUE while nothing is staged keeps both CROSS thresholds from
        // firing.
        if (facing == null || centre == null) {
            return -Double.MAX_VALUE;
        }
        Vector3d pivot = rig.logicalPose().position();
        // Only the horizontal step of the facing counts; facing south (stepZ 1) with the pivot at
        // z 100 and the centre at z 103 gives -3.
        return (pivot.x() - centre.x) * facing.getStepX()
            + (pivot.z() - centre.z) * facing.getStepZ();
    }

    /**
     * Moves the first player's view to 16 blocks before the frame,
     * {@code aside} blocks to the right and {@code above} blocks up, looking
     * at the frame.
     */
    private static void watch(MinecraftServer server, double aside, double above) {
        Direction facing = SubLevelPortalTransitLab.stagedFacing;
        Vec3 centre = SubLevelPortalTransitLab.stagedOverworldCentre;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (facing == null || centre == null || players.isEmpty()) {
            return;
        }
        Vec3 forward = Vec3.atLowerCornerOf(facing.getNormal());
        // Right is the facing rotated a quarter turn; facing north (0, 0, -1) gives (1, 0, 0),
        // east.
        Vec3 right = new Vec3(-facing.getStepZ(), 0.0, facing.getStepX());
        // The camera stands 16 blocks back along the facing, shifted right and up, and looks at a
        // point 3 blocks short of the staged centre.
        SubLevelPortalTransitShots.view(players.getFirst(), server.getLevel(Level.OVERWORLD),
            centre.add(forward.scale(-16.0)).add(right.scale(aside)).add(0.0, above, 0.0),
            centre.add(forward.scale(-3.0)));
    }

    /**
     * Works out the hot air volume that carries the rig's mass and sets every
     * hot air burner on the rig to it, clamped to the balloon's capacity.
     */
    private static void balance(ServerSubLevel rig, double[] balloon) {
        double mass = rig.getMassTracker().getMass();
        // Lift per m3 per unit of pressure, taken from the current fill; with nothing filled it
        // falls back to 1.5.
        double strength = balloon[1] > 0.0 ? balloon[3] / balloon[1] : 1.5; // kpg per m3 per pressure
        // Pressure is floored at 0.01 to avoid dividing by zero; mass 450 with balloon[3] 300 and
        // balloon[1] 200 gives strength 1.5, and at pressure 1.0 wanted is 300.
        double wanted = mass / (strength * Math.max(balloon[4], 0.01));
        // Rounded into the range 5 to capacity; with capacity 400, a wanted of 600 sets 400 and
        // logs TOO HEAVY, and a wanted of 3 sets 5.
        int output = (int) Math.round(Math.clamp(wanted, 5.0, balloon[0]));

        int set = 0;
        // Only loaded plot chunks are searched, so burners in unloaded chunks keep their old
        // output.
        for (PlotChunkHolder holder : rig.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                continue;
            }
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                // Burners are matched by simple class name and set through the
                // hotAirAmountBehaviour field's setValue(int) method by reflection.
                if (!blockEntity.getClass().getSimpleName().equals("HotAirBurnerBlockEntity")) {
                    continue;
                }
                try {
                    Field field = blockEntity.getClass().getDeclaredField("hotAirAmountBehaviour");
                    field.setAccessible(true);
                    Object behaviour = field.get(blockEntity);
                    behaviour.getClass().getMethod("setValue", int.class).invoke(behaviour, output);
                    set++;
                } catch (ReflectiveOperationException e) {
                    ImmersivePortalsSablePatch.LOGGER.warn(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] FLOAT:"
                            + " could not set the burner output.", e);
                }
            }
        }
        log("mass {} kpg, hot air lifts {} kpg/m3, pressure {} -> wants {} m3 (capacity {});"
                + " {} burner(s) set to {} m3{}",
            fmt(mass), fmt(strength), fmt(balloon[4]), fmt(wanted), fmt(balloon[0]),
            set, output, wanted > balloon[0] ? " - TOO HEAVY for this canopy, the rig will sink regardless" : "");
    }

    private static double verticalSpeed(ServerSubLevel rig) {
        try {
            // Any throwable yields NaN, which fmt prints as NaN.
            return RigidBodyHandle.of(rig).getLinearVelocity(new Vector3d()).y;
        } catch (Throwable t) {
            return Double.NaN;
        }
    }

    private static void next(Phase to) {
        // phaseTicks is reset so the next phase's tick thresholds count from its own start.
        phase = to;
        phaseTicks = 0;
    }

    private static void finish() {
        phase = Phase.DONE;
        log("COMPLETE - closing the client.");
        // On a dedicated server the run just stops at DONE; only a client is shut down.
        if (FMLEnvironment.dist.isClient()) {
            ClientSide.stop();
        }
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static void log(String message, Object... args) {
        ImmersivePortalsSablePatch.LOGGER.info(
            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] FLOAT: " + message, args);
    }

    /** Client-only: stops the game on the client thread. */
    private static final class ClientSide {
        static void stop() {
            Minecraft minecraft = Minecraft.getInstance();
            // Stop is queued on the client's executor so it runs on the client thread instead of
            // the server thread that called finish.
            minecraft.execute(minecraft::stop);
        }
    }
}
