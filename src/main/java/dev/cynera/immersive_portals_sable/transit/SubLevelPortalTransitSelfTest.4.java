/*
 * Runs a server-side self-test of sub-level vehicles crossing an Immersive Portals portal, as a
 * sequence of legs tracked by the static `phase` field. Each leg's start method builds a plank
 * vehicle, assembles it into a sub-level, places a bi-way bi-faced portal in its path and pushes
 * it forward. A per-tick method then polls the vehicle's pose against the portal plane and records
 * the first failure reason. A finish method logs the verdict and starts the next leg, so the
 * L-shape leg always hands off to the interaction leg. All state lives in static fields that each
 * start method resets, so only one leg runs at a time.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;

public final class SubLevelPortalTransitSelfTest {

    /**
     * Test steps in their declared order; the shown code enters LSHAPE and INTERACTION, and a
     * skipped interaction leg goes straight on to the cross-dimension step.
     */
    private enum Phase {
        WAITING,
        SAME_DIM,
        SAME_DIM_RIDERS,
        CHAIN,
        CHAIN_FAST,
        CHAIN_NETHER,
        LSHAPE,
        INTERACTION,
        ANCHOR_RELOAD,
        RIDE,
        CROSS_DIM,
        CROSS_DIM_RELOCATED,
        BREAKOFF,
        SLOWPASS,
        REAL_NETHER,
        DONE
    }

    private static Phase phase;
    /**
     * Ticks spent in the current phase, reset to zero by each leg start and compared against
     * LSHAPE_DEADLINE.
     */
    private static int phaseTicks;
    /**
     * True only when both rider probes exist and both passed their evaluation.
     */
    private static boolean chainRidersPassed;
    /**
     * Vehicle and portal of the leg currently running; each start method replaces them.
     */
    private static ServerSubLevel testSubLevel;
    private static Portal testPortal;
    /**
     * Collects the companion portals that completeBiWayBiFacedPortal creates; it is cleared before
     * each rig so it holds only the current rig's extra portals.
     */
    private static final List<Portal> extraFramePortals;
    /**
     * Base point that every leg's lane is offset from, so it must be set before any lane origin is
     * computed.
     */
    private static Vec3 siteOrigin;

    private static RiderProbe bowRider;
    private static RiderProbe sternRider;

    /**
     * Interaction-leg progress, all reset in startInteractionLeg before the INTERACTION phase
     * begins.
     */
    private static int interactStep;
    private static int interactWait;
    private static boolean interactHolding;
    private static long interactActionId;
    private static SubLevelInteractionSelfTestClient.Outcome interactOutcome;
    private static boolean interactionRan;

    /**
     * L-shape state: first failure reason, straddle and post-transit tick counts, and the plot
     * positions of the arm tip and bow used to locate them each tick.
     */
    private static boolean lshapeLegRan;
    private static boolean lshapePassed;
    private static boolean lshapeCrossed;
    private static int lshapeStraddleTicks;
    private static int lshapePostTicks;
    private static String lshapeFailWhy;
    private static BlockPos lshapeArmPlot;
    private static BlockPos lshapeBowPlot;
    private static int lshapeSettleTicks;

    /**
     * windowTicks counts the ticks a rider spent in a different zone from the vehicle,
     * groundedTicks the subset of those spent on the ground, and maxDrop the largest distance it
     * fell below the deck top during them.
     */
    private static final class RiderProbe {
        ArmorStand stand;
        String name;
        int windowTicks;
        int groundedTicks;
        double maxDrop;
        boolean passed;
    }

    // ------------------------------------------------------------------
    // Riders
    // ------------------------------------------------------------------

    /** Zone of a live rider, or -1 when the rider is missing or dead. */
    private static int chainRiderZone(RiderProbe rider) {
        if (rider == null || rider.stand == null || !rider.stand.isAlive()) return -1;
        return chainZone(rider.stand.getX(), rider.stand.getZ());
    }

    private static void probeChainRiders(Vector3d vehiclePivot) {
        if (testSubLevel == null || testSubLevel.isRemoved()) return;
        // The vehicle zone and deck top are read once, so both riders are compared against the
        // same tick's snapshot.
        int shipZone = chainZone(vehiclePivot.x, vehiclePivot.z);
        double deckTop = testSubLevel.boundingBox().maxY();

        probeChainRider(bowRider, shipZone, deckTop);
        probeChainRider(sternRider, shipZone, deckTop);
    }

    /** Records a rider only while it is in a different zone than the vehicle. */
    private static void probeChainRider(RiderProbe rider, int shipZone, double deckTop) {
        if (rider == null || rider.stand == null || !rider.stand.isAlive()) return;
        // Ticks in the vehicle's own zone are ignored, so the counters only cover the split
        // window.
        if (chainRiderZone(rider) == shipZone) return;
        rider.windowTicks++;
        if (rider.stand.onGround()) rider.groundedTicks++;
        // Positive when the rider is below the deck top: with a deck top of 65.0 and a stand at y
        // 63.5 the drop is 1.5.
        rider.maxDrop = Math.max(rider.maxDrop, deckTop - rider.stand.getY());
    }

    private static void evaluateChainRiders() {
        // Reads testSubLevel's bounds directly, so this must only run while the vehicle exists.
        BoundingBox3dc bounds = testSubLevel.boundingBox();
        evaluateRider(bowRider, bounds);
        evaluateRider(sternRider, bounds);
        chainRidersPassed = bowRider != null && bowRider.passed && sternRider != null && sternRider.passed;
    }

    // ------------------------------------------------------------------
    // L-shape leg
    // ------------------------------------------------------------------

    /** Ticks the L-shape leg may run before it is judged as failed. */
    private static final int LSHAPE_DEADLINE = 400;

    private static Vec3 lshapeOrigin() {
        // The L-shape lane lies 40 blocks toward -X from the site origin.
        return siteOrigin.add(-40.0, 0.0, 0.0);
    }

    private static double lshapePlaneZ() {
        // With an origin z of 100 the plane is at 112.5, 2.5 blocks beyond the far end of the
        // 10-deep hull.
        return lshapeOrigin().z + 12.5;
    }

    private static Vec3 lshapeDestOffset() {
        // The difference between the portal destination, lane + (10, -1, 64), and its origin, lane
        // + (1.5, 1, 12.5), which maps a point in front of the plane onto its image.
        return new Vec3(8.5, -2.0, 51.5);
    }

    private static void startLShapeLeg(MinecraftServer server, ServerLevel overworld) {
        cleanup();
        // With side arms split at the plane there is nothing for this leg to check, so it is
        // marked passed and the interaction leg starts without calling lshapeFinish.
        if (!CyneRaConfig.sideArmsStayReal()) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: L-shape leg skipped (straddleSideArms = SPLIT_AT_PLANE).");
            lshapePassed = true;
            startInteractionLeg(server, overworld);
            return;
        }
        // The counters are static and would otherwise carry over from an earlier run.
        lshapeLegRan = true;
        lshapeCrossed = false;
        lshapeStraddleTicks = 0;
        lshapePostTicks = 0;
        lshapeSettleTicks = 0;
        lshapeFailWhy = null;
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting L-shape leg (arm around a too-narrow doorway; gates must keep the arm real).");

        Vec3 lane = lshapeOrigin();
        BlockPos base = BlockPos.containing(lane);
        List<BlockPos> blocks = new ArrayList<>();
        // A 3-wide, 2-high, 10-deep hull plus a 4 x 3 arm one block up at its far end.
        for (int dx = 0; dx < 3; dx++)
            for (int dy = 0; dy < 2; dy++) {
                for (int dz = 0; dz < 10; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    overworld.setBlock(p, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    blocks.add(p);
                }
            }
        // The arm occupies dx 3 to 6 on the upper layer of the hull's last three rows (dz 7 to 9),
        // sticking out sideways.
        for (int dx = 3; dx < 7; dx++)
            for (int dz = 7; dz < 10; dz++) {
                BlockPos p = base.offset(dx, 1, dz);
                overworld.setBlock(p, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                blocks.add(p);
            }
        // Inclusive bounds: x up to +6 reaches the arm's last column and z up to +9 the hull's far
        // end.
        BoundingBox3i bounds = new BoundingBox3i(
                base.getX(), base.getY(), base.getZ(),
                base.getX() + 6, base.getY() + 1, base.getZ() + 9);
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(overworld, base, blocks, bounds);
        if (testSubLevel == null) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: L-shape FAIL - vehicle assembly returned null at {}.", base);
            lshapeFinish(server, overworld);
            return;
        }
        // Plot positions of the arm tip and the bow, assuming the plot maps min-to-min
        // onto the assembled blocks; the mapping is checked against the live pose below.
        BoundingBox3ic plot = testSubLevel.getPlot().getBoundingBox();
        // dx 5 and dz 8 fall inside the arm, while (1, 1, 9) is the centre column of the hull's
        // top layer at its far end.
        lshapeArmPlot = new BlockPos(plot.minX() + 5, plot.minY() + 1, plot.minZ() + 8);
        lshapeBowPlot = new BlockPos(plot.minX() + 1, plot.minY() + 1, plot.minZ() + 9);
        Vector3d armCheck = testSubLevel.logicalPose().transformPosition(
                new Vector3d(lshapeArmPlot.getX() + 0.5, lshapeArmPlot.getY() + 0.5, lshapeArmPlot.getZ() + 0.5));
        Vector3d armExpected = new Vector3d(base.getX() + 5.5, base.getY() + 1.5, base.getZ() + 8.5);
        // A miss of more than one block means the plot probes would track the wrong blocks, so the
        // leg is failed before any portal is placed.
        if (armCheck.distance(armExpected) > 1.0) {
            lshapeFailWhy = "plot-coordinate mapping is not min-to-min (probe expected near " + armExpected
                    + ", pose puts it at " + armCheck + ")";
            lshapeFinish(server, overworld);
            return;
        }

        testPortal = Portal.ENTITY_TYPE.create(overworld);
        if (testPortal == null) throw new IllegalStateException("could not create a portal entity");
        // The frame is centred on the hull's middle (lane x + 1.5) and is 5 wide, so it spans lane
        // x - 1 to + 4; the arm block at dx 5 (x 5 to 6) lies outside it and must go around the
        // frame.
        testPortal.setOriginPos(new Vec3(lane.x + 1.5, lane.y + 1.0, lshapePlaneZ()));
        testPortal.setDestinationDimension(overworld.dimension());
        testPortal.setDestination(lane.add(10.0, -1.0, 64.0));
        testPortal.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 5.0, 6.0);
        overworld.addFreshEntity(testPortal);
        extraFramePortals.clear();
        // Companion portals are handed to the add callback and kept in extraFramePortals; the
        // removal callback does nothing.
        PortalManipulation.completeBiWayBiFacedPortal(testPortal, removed -> {}, extraFramePortals::add, Portal.ENTITY_TYPE);

        ServerSubLevelContainer container = SubLevelContainer.getContainer(overworld);
        // Pushes the vehicle 8 along +Z toward the plane with 2 upward.
        container.physicsSystem().getPhysicsHandle(testSubLevel)
                .addLinearAndAngularVelocity(new Vector3d(0.0, 2.0, 8.0), new Vector3d());

        // The phase is only set on the path where the rig was fully built, so tickLShape never
        // runs without a portal or probe positions.
        phase = Phase.LSHAPE;
        phaseTicks = 0;
    }

    private static void tickLShape(MinecraftServer server, ServerLevel overworld) {
        // A removed vehicle ends the leg, keeping any earlier failure reason instead of
        // overwriting it.
        if (testSubLevel == null || testSubLevel.isRemoved()) {
            if (lshapeFailWhy == null) lshapeFailWhy = "the test vehicle disappeared";
            lshapeFinish(server, overworld);
            return;
        }
        holdChainCruise(4.0);

        Vec3 lane = lshapeOrigin();
        double planeZ = lshapePlaneZ();
        Pose3d pose = testSubLevel.logicalPose();
        // World positions of the arm tip and bow centres, taken from their fixed plot blocks
        // through the current logical pose.
        Vector3d arm = pose.transformPosition(new Vector3d(lshapeArmPlot.getX() + 0.5, lshapeArmPlot.getY() + 0.5, lshapeArmPlot.getZ() + 0.5));
        Vector3d bow = pose.transformPosition(new Vector3d(lshapeBowPlot.getX() + 0.5, lshapeBowPlot.getY() + 0.5, lshapeBowPlot.getZ() + 0.5));

        // Latched once the pose is 40 blocks past the lane origin (z 140 for an origin of 100);
        // after that the straddle checks below no longer run.
        if (!lshapeCrossed && pose.position().z() > lane.z + 40.0) lshapeCrossed = true;

        Vec3 destOffset = lshapeDestOffset();
        // Straddle window: the arm is already past the plane while the vehicle's
        // pose is still in front of it.
        if (!lshapeCrossed && arm.z > planeZ + 1.0 && pose.position().z() < planeZ - 1.0) {
            lshapeStraddleTicks++;
            // Checks that may miss on the first straddle tick (missing gates, the bow's image)
            // only count from the second tick on.
            boolean settled = lshapeStraddleTicks >= 2; // one tick of grace
            // Every check only writes lshapeFailWhy when it is still null, so the first reason
            // found is the one reported.
            if (lshapeFailWhy == null && !PortalApertureCrossSection.crossingIsLaterallyExact(
                    testPortal, pose.position(), testSubLevel.lastPose().position(),
                    pose.orientation(), testSubLevel.lastPose().orientation())) {
                lshapeFailWhy = "a straight cruise did not read as laterally exact (the whole partition would silently stand down)";
            }
            // Every doorway gate must still read the arm as solid at the real pose.
            AABB armStander = lshapeBox(arm.x, arm.y + 1.6, arm.z);
            List<SubLevelGhostCollision.PlotGate> gates = SubLevelGhostCollision.realGatesFor(testSubLevel, null, armStander);
            if (gates != null) {
                for (SubLevelGhostCollision.PlotGate g : gates) {
                    if (g.solidAt(lshapeArmPlot)) continue;
                    if (lshapeFailWhy == null) lshapeFailWhy = "a doorway gate reads the went-around arm as AIR at the real pose (the invisible-wall / fall-through state)";
                    break;
                }
            } else if (settled && lshapeFailWhy == null) {
                lshapeFailWhy = "no doorway gates mid-straddle (tick " + lshapeStraddleTicks + ")";
            }
            // The arm went around the frame, so no ghost may claim its image...
            AABB armImage = lshapeBox(arm.x + destOffset.x, arm.y + destOffset.y + 1.6, arm.z + destOffset.z);
            if (SubLevelGhostCollision.ghostLogicalPose(testSubLevel, armImage, overworld) != null && lshapeFailWhy == null) {
                lshapeFailWhy = "the far-side ghost claims a stander at the arm's would-be image (the arm went AROUND the frame, its image must not exist)";
            }
            // ...while the bow that went through must still have one.
            AABB bowImage = lshapeBox(bow.x + destOffset.x, bow.y + destOffset.y + 1.6, bow.z + destOffset.z);
            if (settled && SubLevelGhostCollision.ghostLogicalPose(testSubLevel, bowImage, overworld) == null && lshapeFailWhy == null) {
                lshapeFailWhy = "the bounded ghost dropped the emerged BOW inside the doorway (lateral bound over-reaching)";
            }
        }

        // After the crossing the gates must keep the arm solid at the far pose.
        if (lshapeCrossed) {
            // lshapePostTicks only counts ticks on which gates were returned, matching the
            // post-transit figure in the pass message.
            AABB armStander = lshapeBox(arm.x, arm.y + 1.6, arm.z);
            List<SubLevelGhostCollision.PlotGate> gates = SubLevelGhostCollision.realGatesFor(testSubLevel, null, armStander);
            if (gates != null) {
                ++lshapePostTicks;
                for (SubLevelGhostCollision.PlotGate g : gates) {
                    if (g.solidAt(lshapeArmPlot)) continue;
                    if (lshapeFailWhy == null) lshapeFailWhy = "a doorway gate reads the arrived arm as AIR at the far pose";
                    break;
                }
            }
            // Because of the short-circuit, settle ticks are only counted once the pose is 52
            // blocks past the lane origin; the verdict comes on the fifteenth such tick.
            if (pose.position().z() > lane.z + 52.0 && ++lshapeSettleTicks >= 15) {
                // At least three straddle ticks are needed, so a window too short to test anything
                // cannot pass.
                lshapePassed = lshapeFailWhy == null && lshapeStraddleTicks >= 3;
                if (lshapePassed) {
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: L-shape PASS - {} mid-straddle tick(s) held the arm real and imageless, {} post-transit tick(s) held it solid at the far pose.", lshapeStraddleTicks, lshapePostTicks);
                } else if (lshapeFailWhy == null) {
                    lshapeFailWhy = "the arm-beyond-plane window was too short to judge (only " + lshapeStraddleTicks + " tick(s) before the transit trigger fired; rig geometry or speed drifted)";
                }
                lshapeFinish(server, overworld);
                return;
            }
        }

        // The counter advances every tick, so the leg fails on tick 401 if the settle condition
        // has not been met by then.
        if (++phaseTicks > LSHAPE_DEADLINE) {
            if (lshapeFailWhy == null) lshapeFailWhy = "vehicle never arrived (pose at " + format(pose.position().x()) + ", " + format(pose.position().y()) + ", " + format(pose.position().z()) + ")";
            lshapeFinish(server, overworld);
        }
    }

    /** A stand-sized box centred on the given point. */
    private static AABB lshapeBox(double x, double y, double z) {
        // 0.6 wide and 1.8 tall around the given centre.
        return new AABB(x - 0.3, y - 0.9, z - 0.3, x + 0.3, y + 0.9, z + 0.3);
    }

    private static void lshapeFinish(MinecraftServer server, ServerLevel overworld) {
        // Only a failed run that has a reason is logged as FAIL; the next leg always starts
        // afterward.
        if (!lshapePassed && lshapeFailWhy != null) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: L-shape FAIL - {}.", lshapeFailWhy);
        }
        startInteractionLeg(server, overworld);
    }

    // ------------------------------------------------------------------
    // Interaction leg
    // ------------------------------------------------------------------

    private static void startInteractionLeg(MinecraftServer server, ServerLevel overworld) {
        cleanup();
        // Skipped when the code is not running in a client distribution, moving on to the
        // cross-dimension step instead.
        if (!FMLEnvironment.dist.isClient()) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: interaction leg skipped (no client in this environment).");
            advanceToCrossDim(server, overworld);
            return;
        }
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting interaction leg (break/place on both halves of a held straddle).");
        interactionRan = true;
        stageInteractionRig(overworld);
        // stageInteractionRig leaves testSubLevel null when assembly fails, which is checked here.
        if (testSubLevel == null) {
            failInteraction(server, overworld, "could not assemble the test vehicle");
            return;
        }
        phase = Phase.INTERACTION;
        phaseTicks = 0;
        // Reset only after a successful rig, so a failed start leaves the previous values
        // untouched.
        interactStep = 0;
        interactWait = 0;
        interactHolding = false;
        interactActionId = 0L;
        interactOutcome = null;
    }

    private static Vec3 interactionOrigin() {
        // The interaction lane lies 160 blocks toward +X from the site origin, away from the
        // L-shape lane.
        return siteOrigin.add(160.0, 0.0, 0.0);
    }

    /** Builds a 3 x 2 x 7 plank vehicle with two chests, launches it toward a portal and leaves it assembled. */
    private static void stageInteractionRig(ServerLevel level) {
        BlockPos base = BlockPos.containing(interactionOrigin());
        List<BlockPos> blocks = new ArrayList<>();
        for (int dx = 0; dx < 3; dx++)
            for (int dy = 0; dy < 2; dy++) {
                for (int dz = 0; dz < 7; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    // Chests sit on the top layer of the dx 0 column at dz 1 and dz 6, one near
                    // each end of the hull.
                    boolean chest = dx == 0 && dy == 1 && (dz == 1 || dz == 6);
                    level.setBlock(p, chest ? Blocks.CHEST.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    blocks.add(p);
                }
            }
        BoundingBox3i bounds = new BoundingBox3i(
                base.getX(), base.getY(), base.getZ(),
                base.getX() + 2, base.getY() + 1, base.getZ() + 6);
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(level, base, blocks, bounds);
        // No portal is created without a vehicle; the caller detects this through the null
        // testSubLevel.
        if (testSubLevel == null) return;

        testPortal = Portal.ENTITY_TYPE.create(level);
        if (testPortal == null) throw new IllegalStateException("could not create a portal entity");
        Vec3 rigOrigin = interactionOrigin();
        // At 10 wide and 16 high the frame is far wider than the 3-wide hull, so the whole vehicle
        // passes through it; origin and destination differ by (8.5, -1, 51.5).
        testPortal.setOriginPos(new Vec3(rigOrigin.x + 1.5, rigOrigin.y, rigOrigin.z + 12.5));
        testPortal.setDestinationDimension(level.dimension());
        testPortal.setDestination(rigOrigin.add(10.0, -1.0, 64.0));
        testPortal.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 10.0, 16.0);
        level.addFreshEntity(testPortal);
        extraFramePortals.clear();
        PortalManipulation.completeBiWayBiFacedPortal(testPortal, removed -> {}, extraFramePortals::add, Portal.ENTITY_TYPE);

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The same push as the L-shape leg: 8 toward the plane and 2 upward.
        container.physicsSystem().getPhysicsHandle(testSubLevel)
                .addLinearAndAngularVelocity(new Vector3d(0.0, 2.0, 8.0), new Vector3d());
    }

    /** Cancels the vehicle's current linear and angular velocity. */
    private static void holdInteractionStill() {
        // Reads both velocities and adds their negation: a linear velocity of (0, 2, 8) gets (0,
        // -2, -8) added, leaving zero. Nothing happens if the container is not a server container.
        if (SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container) {
            RigidBodyHandle body = container.physicsSystem().getPhysicsHandle(testSubLevel);
            Vector3d linear = body.getLinearVelocity(new Vector3d());
            Vector3d angular = body.getAngularVelocity(new Vector3d());
            body.addLinearAndAngularVelocity(linear.negate(), angular.negate());
        }
    }
}
