/*
 * Runs a tick-driven, server-side self-test of Sable sub-level vehicles crossing Immersive Portals
 * frames, as a state machine kept entirely in static fields. The phase field picks the running
 * leg. Each leg counts phaseTicks against a timeout and walks a numbered sub-step, with a
 * countdown (the …Wait fields) letting poses settle between an action and its verdict. The
 * interaction leg ends by calling startAnchorReloadLeg. Both the pass and fail paths of the anchor
 * leg call advanceToRide, which stages the ride rig or skips to the cross-dimension leg. Every
 * hand-off calls cleanup before staging the next rig, which then reassigns testSubLevel and
 * testPortal.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;

/**
 * Holds only static state, shared by all legs, so the fields of one leg are meaningful only while
 * that leg runs.
 */
public final class SubLevelPortalTransitSelfTest {
    /**
     * Current leg; the shown code moves it to ANCHOR_RELOAD and RIDE when those legs start.
     */
    private static Phase phase;
    /**
     * Ticks spent in the current leg, reset to 0 at each leg start; the interaction leg gives up
     * after 1200 ticks (one minute at 20 ticks per second) and the anchor leg after 800.
     */
    private static int phaseTicks;
    /**
     * Vehicle under test; left null by a failed assembly, which each leg start checks before going
     * on.
     */
    private static ServerSubLevel testSubLevel;
    private static Portal testPortal;
    /**
     * Portals added when the ride frame is completed two-way and two-faced; cleared before each
     * fill so it holds only the current frame's portals.
     */
    private static final List<Portal> extraFramePortals;
    private static Vec3 siteOrigin;
    /**
     * Sub-step of the interaction leg, which runs in the order 0, 1, 2, 20, 3, 4, 5, 6, 7, 8, 21,
     * 9, 10 rather than numerically.
     */
    private static int interactStep;
    private static int interactWait;
    /**
     * Once true, every tick of the interaction leg pins the vehicle first, even the tick on which
     * it times out.
     */
    private static boolean interactHolding;
    /**
     * Result of the latest client request, read by the verdict steps after their countdown.
     */
    private static SubLevelInteractionSelfTestClient.Outcome interactOutcome;
    /**
     * Per-check verdicts, each written once when its check is judged.
     */
    private static boolean interactTrueBreakPassed;
    private static boolean interactPlacePassed;
    private static boolean interactStealPassed;
    private static boolean interactGhostPassed;
    private static boolean interactAperturePassed;
    private static boolean interactTrueJumpPassed;
    private static boolean interactGhostJumpPassed;
    /**
     * Plot-space target blocks, computed once in step 0 from the plot bounding box.
     */
    private static BlockPos interactPlotA;
    private static BlockPos interactPlotBelowA;
    private static BlockPos interactPlotB;
    private static BlockPos interactPlotD;
    private static BlockPos interactPlotC;
    private static int anchorStep;
    private static int anchorWait;
    private static boolean anchorReloadPassed;
    private static boolean anchorLegRan;
    private static Vec3 anchorKeepBefore;
    /**
     * Armor stand spawned when the anchor leg starts, at rig origin plus (1.5, 2, 3.5).
     */
    private static ArmorStand anchorObserver;
    /**
     * Reset only in step 0, so each counter allows at most four retries over the whole leg.
     */
    private static int interactBreakRetries;
    private static int interactPlaceRetries;
    private static int rideStep;
    private static int rideWait;
    private static boolean rideLegRan;
    private static ServerPlayer ridePlayer;
    private static Vec3 rideReturnPos;
    private static Vec3 rideLastPos;
    private static double rideMaxTickDelta;

    /** State machine position. */
    private enum Phase {
        WAITING,
        SAME_DIM,
        SAME_DIM_RIDERS,
        CHAIN,
        CHAIN_FAST,
        CHAIN_NETHER,
        LSHAPE,
        /** Interaction checks on both halves of a vehicle held mid-straddle. */
        INTERACTION,
        /** Anchor persistence: the keep direction must survive a simulated restart. */
        ANCHOR_RELOAD,
        /** The local player rides the vehicle's deck through the frame. */
        RIDE,
        CROSS_DIM,
        CROSS_DIM_RELOCATED,
        BREAKOFF,
        SLOWPASS,
        REAL_NETHER,
        DONE
    }

    /** Interaction leg: breaks, places and jumps on both halves of a vehicle held mid-straddle. */
    private static void tickInteraction(MinecraftServer server, ServerLevel overworld) {
        // Advances the interaction leg by one tick. Jump probes 20 and 21 are slotted in after the
        // break verdict on each half. A failed check is logged and the leg moves on; within this
        // method only a vanished vehicle or the timeout ends the leg early.
        var vehicle = testSubLevel;
        if (vehicle == null || vehicle.isRemoved()) {
            failInteraction(server, overworld, "the test vehicle disappeared");
            return;
        }
        if (interactHolding) {
            holdInteractionStill();
        }
        // Pre-increment: ticks 1 to 1200 run and tick 1201 fails.
        if (++phaseTicks > 1200) {
            failInteraction(server, overworld, "timed out at step " + interactStep);
            return;
        }

        // Read once per tick; only step 0 uses the pose.
        Vector3d pose = vehicle.logicalPose().position();
        switch (interactStep) {
            case 0 -> {
                // Wait until the vehicle straddles the frame plane, then hold it there.
                if (!interactHolding) {
                    // The pivot must reach origin z + 10.75, which is 1.75 blocks short of the
                    // frame plane logged at origin z + 12.5, before the vehicle is pinned.
                    if (pose.z < interactionOrigin().z + 10.75) {
                        return;
                    }
                    interactHolding = true;
                    interactWait = 30;
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: interaction rig held mid-straddle (pivot z {}, plane z {}).",
                            format(pose.z), format(interactionOrigin().z + 12.5));
                    return;
                }
                // Let the hold settle, then prepare the player + plot geometry.
                if (--interactWait > 0) {
                    return;
                }
                // All five targets sit on the top layer of column minX + 1; for example, minZ 100
                // puts A at z 101, B at 104, D at 105 and C at 106, with A's lower neighbour one
                // layer below.
                BoundingBox3ic box = vehicle.getPlot().getBoundingBox();
                interactPlotA = new BlockPos(box.minX() + 1, box.maxY(), box.minZ() + 1); // entered-from / true geometry
                interactPlotBelowA = interactPlotA.below();
                interactPlotB = new BlockPos(box.minX() + 1, box.maxY(), box.minZ() + 4); // emerged-half / ghost geometry
                interactPlotD = new BlockPos(box.minX() + 1, box.maxY(), box.minZ() + 5); // second emerged block (aperture check)
                interactPlotC = new BlockPos(box.minX() + 1, box.maxY(), box.minZ() + 6); // ghost-half subject
                if (!preparePlayer(server, overworld)) {
                    return;
                }
                interactBreakRetries = 0;
                interactPlaceRetries = 0;
                interactStep = 1;
                interactWait = 20; // client pose settle
            }
            case 1 -> {
                // A false result from awaitThen leaves the step unchanged, so the request is
                // attempted again next tick.
                if (!awaitThen(() -> SubLevelInteractionSelfTestClient.requestPickAndMaybeBreak(blockCentre(interactPlotA), interactPlotA))) {
                    return;
                }
                interactStep = 2;
                interactWait = 6;
            }
            case 2 -> {
                if (--interactWait > 0) {
                    return;
                }
                var o = interactOutcome;
                // The pick must land on A itself and A must read as air on the server; failing
                // either counts as a miss.
                boolean hitRight = o.blockHit() && interactPlotA.equals(o.hitPos());
                boolean broke = overworld.getBlockState(interactPlotA).isAir();
                // A missed pick must not latch a verdict - re-aim at the same target and read again.
                if (!(hitRight && broke) && ++interactBreakRetries <= 4) {
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: interaction break attempt {} missed ({}) - retrying.",
                            interactBreakRetries, o.detail());
                    interactStep = 1;
                    interactWait = 20;
                    return;
                }
                interactTrueBreakPassed = hitRight && broke;
                logInteractionCheck("entered-from half break", interactTrueBreakPassed,
                        "pick " + o.detail() + ", block now " + (broke ? "air" : overworld.getBlockState(interactPlotA)));
                // Stand on the entered-from half for the jump probe.
                var box = vehicle.getPlot().getBoundingBox();
                // Stands the player 1.2 above the entered-from half at depth minZ + 2.5 for jump
                // probe 20, which runs before the place at step 3.
                teleportInteractPlayer(interactionWorld(box.minX() + 1.5, box.maxY() + 1.2, box.minZ() + 2.5));
                interactStep = 20;
                interactWait = 15; // client pose settle
            }
            case 3 -> {
                // Place back onto the top face of the block below the broken one.
                if (!awaitThen(() -> SubLevelInteractionSelfTestClient.requestPlace(blockCentre(interactPlotBelowA),
                        interactPlotBelowA, new Vec3(interactPlotBelowA.getX() + 0.5, interactPlotBelowA.getY() + 1.0,
                                interactPlotBelowA.getZ() + 0.5), Direction.UP))) {
                    return;
                }
                interactStep = 4;
                interactWait = 6;
            }
            case 4 -> {
                if (--interactWait > 0) {
                    return;
                }
                var o = interactOutcome;
                // Judges A rather than the clicked block, because an upward-face place fills the
                // block above.
                boolean placed = overworld.getBlockState(interactPlotA).is(Blocks.OAK_PLANKS);
                // A missed place must not latch the result.
                if (!placed && ++interactPlaceRetries <= 4) {
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: interaction place attempt {} missed ({}) - retrying.",
                            interactPlaceRetries, o.detail());
                    interactStep = 3;
                    interactWait = 20;
                    return;
                }
                interactPlacePassed = o.actionAccepted() && placed;
                logInteractionCheck("entered-from half place", interactPlacePassed,
                        o.detail() + ", block now " + (placed ? "planks" : overworld.getBlockState(interactPlotA)));
                interactStep = 5;
                interactWait = 2;
            }
            case 5 -> {
                // Portal-in-ray break: the portal must not take the crosshair from the block.
                if (!awaitThen(() -> SubLevelInteractionSelfTestClient.requestPickAndMaybeBreak(blockTop(interactPlotB), interactPlotB))) {
                    return;
                }
                interactStep = 6;
                interactWait = 6;
            }
            case 6 -> {
                if (--interactWait > 0) {
                    return;
                }
                var o = interactOutcome;
                boolean hitRight = o.blockHit() && interactPlotB.equals(o.hitPos());
                boolean broke = overworld.getBlockState(interactPlotB).isAir();
                // Steps 6, 8 and 10 read the result once and never retry.
                interactStealPassed = hitRight && !o.pointingToPortal() && broke;
                logInteractionCheck("portal-in-ray break (crosshair theft)", interactStealPassed,
                        "pick " + o.detail() + ", pointing-to-portal " + o.pointingToPortal()
                                + ", block now " + (broke ? "air" : "intact"));
                // Stand on the emerged side of the portal for the ghost pick.
                var box = vehicle.getPlot().getBoundingBox();
                // Maps the plot point at depth minZ + 5.5 through testPortal, so the player stands
                // at its image on the far side of the frame.
                Vec3 ghostStand = testPortal.transformPoint(interactionWorld(
                        box.minX() + 1.5, box.maxY() + 1.2, box.minZ() + 5.5));
                teleportInteractPlayer(ghostStand);
                interactStep = 7;
                interactWait = 25; // client pose must settle before the ghost pick
            }
            case 7 -> {
                // Ghost-half break: aim at the block's image through the portal.
                if (!awaitThen(() -> SubLevelInteractionSelfTestClient.requestPickAndMaybeBreak(testPortal.transformPoint(blockCentre(interactPlotC)), interactPlotC))) {
                    return;
                }
                interactStep = 8;
                interactWait = 6;
            }
            case 8 -> {
                if (--interactWait > 0) {
                    return;
                }
                var o = interactOutcome;
                boolean hitRight = o.blockHit() && interactPlotC.equals(o.hitPos());
                boolean broke = overworld.getBlockState(interactPlotC).isAir();
                interactGhostPassed = hitRight && broke;
                logInteractionCheck("emerged-half (ghost) break", interactGhostPassed,
                        "pick " + o.detail() + ", block now " + (broke ? "air" : "intact"));
                interactStep = 21;
                interactWait = 4;
            }
            case 9 -> {
                // Through-aperture break: a block in the vehicle's top plane, no portal in the ray
                // -> the remote pick must convert.
                if (!awaitThen(() -> SubLevelInteractionSelfTestClient.requestPickAndMaybeBreak(blockTop(interactPlotD), interactPlotD))) {
                    return;
                }
                interactStep = 10;
                interactWait = 6;
            }
            case 10 -> {
                if (--interactWait > 0) {
                    return;
                }
                var o = interactOutcome;
                boolean hitRight = o.blockHit() && interactPlotD.equals(o.hitPos());
                boolean broke = overworld.getBlockState(interactPlotD).isAir();
                interactAperturePassed = hitRight && !o.pointingToPortal() && broke;
                logInteractionCheck("through-aperture break (remote pick conversion)", interactAperturePassed,
                        "pick " + o.detail() + ", pointing-to-portal " + o.pointingToPortal()
                                + ", block now " + (broke ? "air" : "intact"));
                // Restores the player before the anchor leg starts, because startAnchorReloadLeg
                // begins with cleanup and stages a fresh rig.
                restorePlayer();
                startAnchorReloadLeg(server, overworld);
            }
            case 20 -> {
                if (!awaitThen(() -> SubLevelInteractionSelfTestClient.requestJumpProbe(24))) {
                    return;
                }
                // The verdict is read as soon as awaitThen succeeds, with no settle countdown.
                interactTrueJumpPassed = interactOutcome.actionAccepted();
                logInteractionCheck("entered-from half jump (control)", interactTrueJumpPassed, interactOutcome.detail());
                // Return to the entered-from half before the place probe.
                var box = vehicle.getPlot().getBoundingBox();
                // Same stand as step 2, so the place probe starts from the entered-from half.
                teleportInteractPlayer(interactionWorld(box.minX() + 1.5, box.maxY() + 1.2, box.minZ() + 2.5));
                interactStep = 3;
                interactWait = 15;
            }
            case 21 -> {
                if (!awaitThen(() -> SubLevelInteractionSelfTestClient.requestJumpProbe(24))) {
                    return;
                }
                interactGhostJumpPassed = interactOutcome.actionAccepted();
                logInteractionCheck("emerged-half (ghost) jump", interactGhostJumpPassed, interactOutcome.detail());
                // Return to the entered-from half before the aperture probe.
                var box = vehicle.getPlot().getBoundingBox();
                // Same stand again, then 25 settle ticks before the aperture pick.
                teleportInteractPlayer(interactionWorld(box.minX() + 1.5, box.maxY() + 1.2, box.minZ() + 2.5));
                interactStep = 9;
                interactWait = 25;
            }
            // Any other step value does nothing, and the timeout ends the leg.
            default -> { }
        }
    }

    /**
     * Anchor persistence leg: the crossing anchors must survive a simulated restart.
     */
    private static void startAnchorReloadLeg(MinecraftServer server, ServerLevel overworld) {
        // Tears down the interaction rig, then stages the same rig again fresh for this leg.
        cleanup();
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting anchor-reload leg (crossing anchors must survive a simulated restart).");
        // Set before assembly, so the leg counts as run even when assembly fails.
        anchorLegRan = true;
        stageInteractionRig(overworld);
        if (testSubLevel == null) {
            failAnchorLeg(server, overworld, "could not assemble the test vehicle");
            return;
        }
        var box = interactionOrigin();
        anchorObserver = new ArmorStand(overworld, box.x + 1.5, box.y + 2.0, box.z + 3.5);
        overworld.addFreshEntity(anchorObserver);
        phase = Phase.ANCHOR_RELOAD;
        phaseTicks = 0;
        anchorStep = 0;
        anchorWait = 0;
        // Cleared so step 3 compares only against a direction read in this run.
        anchorKeepBefore = null;
    }

    private static void tickAnchorReload(MinecraftServer server, ServerLevel overworld) {
        // Drives the vehicle past the frame, parks it short of the arrival plane, and reads the
        // keep direction there. It then simulates a reload and reads the direction again, passing
        // only if the two agree.
        var vehicle = testSubLevel;
        if (vehicle == null || vehicle.isRemoved()) {
            failAnchorLeg(server, overworld, "the test vehicle disappeared");
            return;
        }
        if (++phaseTicks > 800) {
            failAnchorLeg(server, overworld, "timed out at step " + anchorStep);
            return;
        }
        Vector3d pose = vehicle.logicalPose().position();
        // With the plane at origin z + 64, the parking threshold below is z + 63.
        double arrivalPlaneZ = interactionOrigin().z + 64.0;
        switch (anchorStep) {
            case 0 -> {
                // Cruises at 8.0 until the pivot passes origin z + 40.
                holdChainCruise(8.0);
                if (pose.z > interactionOrigin().z + 40.0) {
                    anchorStep = 1;
                    anchorWait = 0;
                }
            }
            case 1 -> {
                // Past the arrival plane: back up into the mouth.
                if (pose.z > arrivalPlaneZ - 1.0) {
                    holdChainCruise(-2.0);
                    return;
                }
                holdInteractionStill();
                // Dropping below z + 40 means reversing carried the vehicle back through the
                // frame.
                if (pose.z < interactionOrigin().z + 40.0) {
                    failAnchorLeg(server, overworld,
                            "reversing re-crossed the frame (pivot z " + format(pose.z)
                                    + ") - parked-in-mouth state not reachable");
                    return;
                }
                anchorStep = 2;
                // Decremented before the test, so 29 ticks return and the 30th reads the anchor.
                anchorWait = 30;
            }
            case 2 -> {
                holdInteractionStill();
                if (--anchorWait > 0) {
                    return;
                }
                // Evaluate at the arrival plane using the exit normal.
                var exitDirection = testPortal.transformLocalVecNonScale(testPortal.getNormal().scale(-1.0));
                anchorKeepBefore = SubLevelTransitAnchors.keepDirectionAt(
                        vehicle, overworld.dimension(), testPortal.getDestPos(), exitDirection);
                if (anchorKeepBefore == null) {
                    failAnchorLeg(server, overworld, "no live anchor at the arrival plane before the reload (nothing to compare against)");
                    return;
                }
                // Simulated restart.
                SubLevelTransitAnchors.simulateReloadForSelfTest(vehicle);
                anchorStep = 3;
                anchorWait = 10;
            }
            case 3 -> {
                holdInteractionStill();
                if (--anchorWait > 0) {
                    return;
                }
                var exitDirection = testPortal.transformLocalVecNonScale(testPortal.getNormal().scale(-1.0));
                var keepAfter = SubLevelTransitAnchors.keepDirectionAt(
                        vehicle, overworld.dimension(), testPortal.getDestPos(), exitDirection);
                // A missing direction scores 0.0 and fails; a mirrored one such as (0,0,1) against
                // (0,0,-1) gives -1.0 and fails too.
                double agreement = keepAfter == null ? 0.0 : keepAfter.dot(anchorKeepBefore);

                anchorReloadPassed = keepAfter != null && agreement > 0.90;
                String message = "before (" + formatVec(anchorKeepBefore) + "), after "
                        + (keepAfter == null ? "MISSING" : "(" + formatVec(keepAfter) + ")")
                        + ", agreement " + format(agreement)
                        + " (pivot parked at z " + format(pose.z)
                        + ", arrival plane z " + format(arrivalPlaneZ) + " - the pivot-side guess would mirror this)";
                if (anchorReloadPassed) {
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: anchor-reload PASS - {}.", message);
                } else {
                    ImmersivePortalsSablePatch.LOGGER.error(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: anchor-reload FAIL - {}.", message);
                }
                // Pass or fail, the ride leg comes next.
                advanceToRide(server, overworld);
            }
            default -> { }
        }
    }

    private static void failAnchorLeg(MinecraftServer server, ServerLevel overworld, String why) {
        // Logs and moves on exactly as a finished check would; anchorReloadPassed is not assigned
        // here.
        ImmersivePortalsSablePatch.LOGGER.error(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: anchor-reload leg FAIL - {}.", why);
        advanceToRide(server, overworld);
    }

    /** Site of the ride leg's rig. */
    private static Vec3 rideOrigin() {
        // 480 blocks along +x from siteOrigin, which must be set before any ride-leg call.
        return siteOrigin.add(480.0, 0.0, 0.0);
    }

    /**
     * Hand off to the ride leg, or straight to the cross-dim leg on a non-client dist or when no
     * player is online.
     */
    private static void advanceToRide(MinecraftServer server, ServerLevel overworld) {
        // Clears the previous rig before the environment and player checks, so even a skipped ride
        // leg starts the cross-dimension leg clean.
        cleanup();
        // On a non-client dist the ride leg is skipped without a log line.
        if (!FMLEnvironment.dist.isClient()) {
            advanceToCrossDim(server, overworld);
            return;
        }
        var players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            ImmersivePortalsSablePatch.LOGGER.error(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: ride leg skipped - no player online.");
            advanceToCrossDim(server, overworld);
            return;
        }
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting ride leg (the local player rides the deck through the frame).");
        rideLegRan = true;
        // Takes the first listed player and saves that player's position before moving them.
        ridePlayer = players.getFirst();
        rideReturnPos = ridePlayer.position();
        stageRideRig(overworld);
        if (testSubLevel == null) {
            failRideLeg(server, overworld, "vehicle assembly failed");
            return;
        }
        // Seats the player only after the vehicle exists.
        seatRidePlayer(overworld);
        rideStep = 0;
        // 40 ticks pass before the ride's first step acts.
        rideWait = 40;
        // Per-tick movement tracking starts empty for the new run.
        rideLastPos = null;
        rideMaxTickDelta = 0.0;
        phase = Phase.RIDE;
        phaseTicks = 0;
    }

    /**
     * Ride rig: a 3 wide x 2 tall x 7 deep plank slab on its own site, with its own frame.
     */
    private static void stageRideRig(ServerLevel level) {
        // BlockPos.containing floors the origin. Placing with flag 3 updates neighbours and syncs
        // clients. The same 42 positions go to assembleBlocks.
        var origin = rideOrigin();
        var base = BlockPos.containing(origin);
        var blocks = new ArrayList<BlockPos>();
        for (int dx = 0; dx < 3; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                for (int dz = 0; dz < 7; dz++) {
                    var pos = base.offset(dx, dy, dz);
                    level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    blocks.add(pos);
                }
            }
        }
        // Maximum corners are inclusive, matching the loop ranges; a base of (480,64,0) gives
        // bounds (480,64,0) to (482,65,6).
        var bounds = new BoundingBox3i(
                base.getX(), base.getY(), base.getZ(), base.getX() + 2, base.getY() + 1, base.getZ() + 6);
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(level, base, blocks, bounds);
        // A null result leaves testSubLevel null for the caller to check, and no portal is built.
        if (testSubLevel == null) {
            ImmersivePortalsSablePatch.LOGGER.error(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: ride vehicle assembly returned null at {} - is the site loaded?", base);
            return;
        }
        // Two-way, two-faced frame ahead of the slab.
        testPortal = Portal.ENTITY_TYPE.create(level);
        if (testPortal == null) {
            throw new IllegalStateException("could not create a portal entity");
        }
        // Frame centred on the slab's 3-wide x span (x + 1.5 for a block-aligned origin) at z +
        // 12.5, 5.5 blocks past the slab's far face at z + 7; its destination lies 10 along x, 1
        // down and 64 along z.
        testPortal.setOriginPos(new Vec3(origin.x + 1.5, origin.y, origin.z + 12.5));
        testPortal.setDestinationDimension(level.dimension());
        testPortal.setDestination(origin.add(10.0, -1.0, 64.0));
        // Width axis (-1,0,0) and height axis (0,1,0) make a 10 wide by 16 tall plane spanning x
        // and y, crossed by travel along z.
        testPortal.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 10.0, 16.0);
        level.addFreshEntity(testPortal);
        extraFramePortals.clear();
        // Portals passed to the adding callback are kept in extraFramePortals; the removal
        // callback does nothing.
        PortalManipulation.completeBiWayBiFacedPortal(
                testPortal, p -> {}, extraFramePortals::add, Portal.ENTITY_TYPE);
    }

    /**
     * Seats the player on the vehicle's top deck after turning off flight.
     */
    private static void seatRidePlayer(ServerLevel overworld) {
        // Turns flight off and syncs abilities before the teleport, so the player is not left
        // hovering above the deck.
        ridePlayer.getAbilities().flying = false;
        ridePlayer.onUpdateAbilities();
        // Lands at x + 1.5 and z + 3.5, the centre of the 3 by 7 deck, and y + 2.4, 0.4 above the
        // top of the two-block slab, keeping the current yaw and pitch.
        var origin = rideOrigin();
        ridePlayer.teleportTo(overworld, origin.x + 1.5, origin.y + 2.4, origin.z + 3.5,
                ridePlayer.getYRot(), ridePlayer.getXRot());
    }
}
