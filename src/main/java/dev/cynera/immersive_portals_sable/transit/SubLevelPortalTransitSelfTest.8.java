/*
 * Runs one scripted leg of an in-game transit check, advanced one server tick at a time.
 * startSlowpassLeg builds a seven-plank bar and can rescale it through an optional scaling library
 * found by reflection. It then places a Nether-bound portal on a plane that cuts the bar, plus a
 * reverse portal leading back. tickSlowpass then walks slowpassStep from 0 to 6, and each step
 * waits, records one of five pass flags in slowpassRun, or ends the leg through finishSlowpass
 * with a reason. All progress lives in static fields, so only one leg runs at a time, and
 * startSlowpassLeg must run before tickSlowpass.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.simulated.StaffPortals;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Scripted in-game self-test of live assembly crossing. The SLOWPASS/BACKSIDE leg assembles a
 * plank bar straddling an overworld portal plane whose destination is the Nether, checks that a
 * player behind the plane cannot interact with the blocks past it, pushes the bar slowly through,
 * waits for the full-passage commit, drives it back, deletes the portal entities and judges the
 * anchor-only gates, and finally hoists the bar above the frame to check that the recorded cut
 * falls silent.
 */
public final class SubLevelPortalTransitSelfTest {

    /**
     * Stages of the wider self-test; the code here only ever sets SLOWPASS, and does so only once
     * both portals have been spawned.
     */
    private enum Phase { WAITING, SAME_DIM, SAME_DIM_RIDERS, CHAIN, CHAIN_FAST, CHAIN_NETHER,
        LSHAPE, INTERACTION, ANCHOR_RELOAD, RIDE, CROSS_DIM, CROSS_DIM_RELOCATED, BREAKOFF,
        SLOWPASS, REAL_NETHER, DONE }

    /**
     * Current stage; startSlowpassLeg sets it to SLOWPASS and resets phaseTicks only at the very
     * end, after every setup check has passed.
     */
    private static Phase phase;
    private static int phaseTicks;
    /**
     * The hull under test; tickSlowpass swaps in a successor with the same unique id when the
     * tracked instance is removed.
     */
    private static ServerSubLevel testSubLevel;
    private static Portal testPortal;
    /**
     * Reference point for the whole leg: the bar starts one block up and one block over in x from
     * it, and both Nether portal positions are offset 60 blocks in x at y 180.
     */
    private static Vec3 siteOrigin;

    // SLOWPASS/BACKSIDE leg state.
    private static int slowpassStep;
    /**
     * Ticks since the leg started; above 1100 the leg fails, whatever step it is on.
     */
    private static int slowpassTicks;
    /**
     * Consecutive ticks on which step 0 saw the Nether doorway latched; a single miss resets it to
     * zero.
     */
    private static int slowpassStableTicks;
    /**
     * Value of slowpassTicks when the current step or sub-wait began, so each per-step budget is
     * measured as slowpassTicks minus this mark.
     */
    private static int slowpassMark;
    private static boolean slowpassLegRan;
    /**
     * Pass flags in step order: 0 backside, 1 scale kept through the commit, 2 scale kept through
     * the driven return, 3 anchor-only gates, 4 overpass release.
     */
    private static final boolean[] slowpassRun;
    private static double slowpassScale;
    /**
     * World z of the portal plane, fixed at staging; later probe positions and gate boxes are
     * placed relative to it.
     */
    private static double slowpassPlaneZ;
    /**
     * Plot-space position of the bar block whose world centre has the lowest z, so it stays on the
     * near side of the plane.
     */
    private static BlockPos slowpassKeptPlot;
    /**
     * Plot-space position of the block whose world centre has the highest z, the one that reaches
     * past the plane.
     */
    private static BlockPos slowpassThroughPlot;
    private static BlockPos slowpassBase;
    private static Portal slowpassReversePortal;
    /**
     * One-shot flags, so the hoist in step 6 and the re-centring in step 5 each teleport the bar
     * only once.
     */
    private static boolean slowpassHoisted;
    private static boolean slowpassRecentred;
    private static Vec3 slowpassPortalCentre;

    private static void startSlowpassLeg(MinecraftServer server, ServerLevel overworld, double scale) {
        // Runs before any state is reset, so leftovers from an earlier leg do not leak into this
        // one.
        cleanup();
        slowpassLegRan = true;
        slowpassScale = scale;
        // Clears all five flags, because the final verdict ANDs every slot and a stale true would
        // mask a step that never ran.
        Arrays.fill(slowpassRun, false);
        slowpassHoisted = false;
        slowpassRecentred = false;
        slowpassStep = 0;
        slowpassTicks = 0;
        slowpassStableTicks = 0;
        slowpassMark = 0;
        slowpassReversePortal = null;
        ImmersivePortalsSablePatch.LOGGER.info(
            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting slow-pass/backside leg at scale x{} (wrong-side interaction refusal, full-passage commit, driven grace bypass, anchor-only gates).", scale);
        // Both the destination and the reverse portal need the Nether, so without it the leg fails
        // before anything is built.
        ServerLevel nether = server.getLevel(Level.NETHER);
        if (nether == null) {
            finishSlowpass(server, overworld, false, "no Nether level on this server");
            return;
        }

        BlockPos base = BlockPos.containing(siteOrigin).offset(1, 1, 0);
        slowpassBase = base;
        List<BlockPos> blocks = new ArrayList<>();
        // Places seven planks along +z from the base with update flags 3. If the base is at z 100,
        // the bar covers blocks 100 to 106.
        for (int dz = 0; dz < 7; dz++) {
            BlockPos pos = base.offset(0, 0, dz);
            overworld.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
            blocks.add(pos);
        }
        // The inclusive box is a single x/y column from base z to base z+6, which matches exactly
        // the seven placed blocks.
        BoundingBox3i bounds = new BoundingBox3i(base.getX(), base.getY(), base.getZ(),
            base.getX(), base.getY(), base.getZ() + 6);
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(overworld, base, blocks, bounds);
        if (testSubLevel == null) {
            finishSlowpass(server, overworld, false, "bar assembly returned null at " + base);
            return;
        }
        // At scale 1.0 the reflective apply is skipped entirely. Any other scale must both apply
        // and read back correctly, or the leg fails.
        if (scale != 1.0 && !slowpassApplyScale(scale)) {
            finishSlowpass(server, overworld, false, "sable-scale could not apply x" + scale);
            return;
        }

        // Uses the posed world corners rather than the block positions, so that the plane is
        // placed correctly after scaling.
        Vector3d[] staged = SubLevelGhostCollision.posedCorners(testSubLevel);
        if (staged == null) {
            finishSlowpass(server, overworld, false, "no posed corners after staging");
            return;
        }
        double maxZ = -Double.MAX_VALUE;
        for (Vector3d corner : staged) maxZ = Math.max(maxZ, corner.z);
        Vector3d pivot = new Vector3d(testSubLevel.logicalPose().position());
        // Plane sits two scaled blocks inside the bar's +Z end.
        slowpassPlaneZ = maxZ - 2.0 * scale;
        BoundingBox3ic plot = testSubLevel.getPlot().getBoundingBox();
        // Kept block = lowest world z, through block = highest world z.
        BlockPos kept = null;
        BlockPos through = null;
        double keptZ = Double.MAX_VALUE;
        double throughZ = -Double.MAX_VALUE;
        for (int dz = 0; dz <= 6; dz++) {
            BlockPos plotPos = new BlockPos(plot.minX(), plot.minY(), plot.minZ() + dz);
            Vector3d world = testSubLevel.logicalPose().transformPosition(
                new Vector3d(plotPos.getX() + 0.5, plotPos.getY() + 0.5, plotPos.getZ() + 0.5));
            if (world.z < keptZ) { keptZ = world.z; kept = plotPos; }
            if (world.z > throughZ) { throughZ = world.z; through = plotPos; }
        }
        slowpassKeptPlot = kept;
        slowpassThroughPlot = through;

        // The portal sits at the bar's pivot x/y on the plane z. Its width axis runs along x and
        // its height axis along y, so the 3 by 3 doorway stands across the bar's z direction.
        testPortal = Portal.ENTITY_TYPE.create(overworld);
        if (testPortal == null) {
            finishSlowpass(server, overworld, false, "could not create the portal entity");
            return;
        }
        testPortal.setOriginPos(new Vec3(pivot.x, pivot.y, slowpassPlaneZ));
        // Saved so step 5 can re-centre the returned bar on the doorway's x/y once the portal
        // itself has been discarded.
        slowpassPortalCentre = testPortal.getOriginPos();
        testPortal.setDestinationDimension(nether.dimension());
        // The Nether destination is exactly where the reverse portal is placed below, so the two
        // portals form a round trip.
        testPortal.setDestination(new Vec3(siteOrigin.x + 60.0, 180.0, siteOrigin.z));
        testPortal.setOrientationAndSize(new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 3.0, 3.0);
        overworld.addFreshEntity(testPortal);

        // Reverse portal in the Nether leading back to the overworld plane.
        slowpassReversePortal = Portal.ENTITY_TYPE.create(nether);
        if (slowpassReversePortal == null) {
            finishSlowpass(server, overworld, false, "could not create the reverse portal entity");
            return;
        }
        // The reverse portal mirrors the forward one: its width axis is +x instead of -x, and it
        // leads back to the overworld plane centre.
        slowpassReversePortal.setOriginPos(new Vec3(siteOrigin.x + 60.0, 180.0, siteOrigin.z));
        slowpassReversePortal.setDestinationDimension(overworld.dimension());
        slowpassReversePortal.setDestination(new Vec3(pivot.x, pivot.y, slowpassPlaneZ));
        slowpassReversePortal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 3.0, 3.0);
        nether.addFreshEntity(slowpassReversePortal);
        phase = Phase.SLOWPASS;
        phaseTicks = 0;
    }

    /**
     * Calls the static apply(ServerSubLevel, double) by reflection, so this code works whether or
     * not the scaling library is loaded. Success is judged by reading the pose's x scale back
     * within 1e-6, not by the call merely returning.
     */
    private static boolean slowpassApplyScale(double scale) {
        try {
            Class<?> scaleClass = Class.forName("dev.sablescale.scale.SubLevelScale");
            scaleClass.getMethod("apply", ServerSubLevel.class, double.class)
                .invoke(null, testSubLevel, scale);
            // Example: asking for 2.0 and reading back 1.0 returns false, even though no exception
            // was thrown.
            return Math.abs(testSubLevel.logicalPose().scale().x() - scale) < 1.0e-6;
        } catch (ClassNotFoundException absent) {
            return false;
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.error(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: sable-scale apply threw.", t);
            return false;
        }
    }

    /**
     * Only checks that the class can be loaded. Any throwable, including linkage errors, counts as
     * not available.
     */
    private static boolean slowpassScaleAvailable() {
        try {
            Class.forName("dev.sablescale.scale.SubLevelScale");
            return true;
        } catch (Throwable absent) {
            return false;
        }
    }

    private static void tickSlowpass(MinecraftServer server, ServerLevel overworld) {
        ServerLevel nether = server.getLevel(Level.NETHER);
        // A transfer between dimensions can leave the tracked instance removed. The hull is then
        // looked up across all levels by its unique id and adopted if found.
        if (testSubLevel != null && testSubLevel.isRemoved()) {
            ServerSubLevel successor = StaffPortals.findHullAcrossLevels(server, testSubLevel.getUniqueId());
            if (successor != null) testSubLevel = successor;
        }
        if (nether == null || testSubLevel == null || testSubLevel.isRemoved()) {
            finishSlowpass(server, overworld, false, "the bar disappeared mid-leg (step " + slowpassStep + ")");
            return;
        }
        // Overall budget across all steps. The message decodes the step number, so a timeout log
        // says which stage stalled.
        if (++slowpassTicks > 1100) {
            finishSlowpass(server, overworld, false,
                "timed out at step " + slowpassStep + (" (0=latch 1=backside 2=slow-push 3=commit-watch "
                    + "4=driven-return 5=anchor-only)"));
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // The first online player, if any, is used as the interaction probe. Step 1 requires one,
        // while step 5 falls back to passing defaults without one.
        ServerPlayer prober = players.isEmpty() ? null : players.getFirst();
        BlockPos base = slowpassBase;
        switch (slowpassStep) {
            case 0: { // stage: the bar straddles the plane and its doorway latches the destination
                // Holds the bar still while waiting for the doorway to settle.
                holdSlowpass(0.0);
                boolean latched = SubLevelGhostCollision.straddledDoorways(testSubLevel).stream()
                    .anyMatch(d -> d.portal().getDestinationWorld() == nether);
                // Requires 8 consecutive latched ticks. For example, 7 latched ticks followed by
                // one miss start the count again from zero.
                slowpassStableTicks = latched ? slowpassStableTicks + 1 : 0;
                if (latched && slowpassStableTicks >= 8) {
                    slowpassStep = 1;
                    slowpassMark = slowpassTicks;
                }
                break;
            }
            case 1: { // BACKSIDE: from behind the plane, the blocks past it must refuse interaction
                // The bar is held still so that it does not move between the two probe teleports
                // within this single tick.
                holdSlowpass(0.0);
                if (prober == null) {
                    finishSlowpass(server, overworld, false, "no player to probe interaction with");
                    return;
                }
                Vec3 doorway = testPortal.getOriginPos();
                double px = doorway.x;
                // Stands the probe three blocks past the plane at the doorway's x, with yaw 180,
                // which faces -z back toward the plane. The custom predicate is recorded but only
                // logged, while the vanilla reach check with a 1.0 margin decides the result.
                prober.teleportTo(overworld, px, base.getY() + 0.5, slowpassPlaneZ + 3.0, 180.0f, 10.0f);
                boolean predicateRefuses = SubLevelCrossingPick.wrongSideRefusal(
                    overworld, prober.getEyePosition(), slowpassThroughPlot);
                boolean behindRefused = !prober.canInteractWithBlock(slowpassThroughPlot, 1.0);
                // Moves to the near side, 2.5 blocks before the plane and two blocks off in x.
                // From there the same through-block must stay reachable, which shows the refusal
                // depends on the side rather than being a blanket block.
                prober.teleportTo(overworld, doorway.x - 2.0, base.getY() + 0.5, slowpassPlaneZ - 2.5, 0.0f, 10.0f);
                boolean frontHonoured = prober.canInteractWithBlock(slowpassThroughPlot, 1.0);
                // Seen from the wrong side, the through-block must be air and the kept block solid
                // in the gates.
                Vector3d behindCentre = new Vector3d(px, base.getY() + 0.5, slowpassPlaneZ + 3.0);
                // The box is a player-sized 0.6 by 1.8 by 0.6 volume at the behind position. An
                // empty or null gate list fails both checks, because noneMatch and allMatch would
                // otherwise pass trivially.
                List<SubLevelGhostCollision.PlotGate> gates = SubLevelGhostCollision.realGatesFor(
                    testSubLevel, null,
                    new AABB(behindCentre.x - 0.3, behindCentre.y - 0.9, behindCentre.z - 0.3,
                        behindCentre.x + 0.3, behindCentre.y + 0.9, behindCentre.z + 0.3));
                boolean throughAir = gates != null && !gates.isEmpty()
                    && gates.stream().noneMatch(g -> g.solidAt(slowpassThroughPlot));
                boolean keptSolid = gates != null && !gates.isEmpty()
                    && gates.stream().allMatch(g -> g.solidAt(slowpassKeptPlot));
                // All four must hold. The logged predicate result is not part of this flag.
                slowpassRun[0] = behindRefused && frontHonoured && throughAir && keptSolid;
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: slow-pass (x{}) backside checks - behind refused {} (predicate says {}), front honoured {}, through-block air {}, kept-block solid {}.",
                    slowpassScale, behindRefused, predicateRefuses, frontHonoured, throughAir, keptSolid);
                slowpassStep = 2;
                slowpassMark = slowpassTicks;
                break;
            }
            // The whole step runs in one tick, so the push begins on the next tick.
            case 2: { // push slowly THROUGH the plane
                // The bar must stay in the overworld while it is only partly through. An early
                // move to another level fails the leg at once.
                if (testSubLevel.getLevel() != overworld) {
                    finishSlowpass(server, overworld, false,
                        "the bar transferred DURING the slow push (the crossing gate did not hold)");
                    return;
                }
                holdSlowpass(0.8);
                // Once the bar is wholly past, the step advances and the mark resets, so the
                // 500-tick check below sees a difference of zero on this same tick.
                if (slowpassWhollyPast(0.6)) {
                    slowpassStep = 3;
                    slowpassMark = slowpassTicks;
                    ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: bar wholly past the doorway after the held slow push - watching for the full-passage commit.");
                }
                // Budget of 500 ticks since the step began for the held push to clear the plane.
                if (slowpassTicks - slowpassMark > 500) {
                    finishSlowpass(server, overworld, false,
                        "the slow push never carried the bar wholly past the plane (pivot "
                            + testSubLevel.logicalPose().position() + ")");
                    return;
                }
                break;
            }
            case 3: { // wait for the commit with the bar sitting wholly past the doorway
                // The bar is held stationary, so the commit has to fire on position alone and not
                // on motion.
                holdSlowpass(0.0);
                if (testSubLevel.getLevel() == nether) {
                    // The scale must survive the transfer within 0.01. Failing this records the
                    // flag as false but does not stop the leg.
                    boolean scaleKept = Math.abs(testSubLevel.logicalPose().scale().x() - slowpassScale) < 0.01;
                    slowpassRun[1] = scaleKept;
                    if (!scaleKept) {
                        ImmersivePortalsSablePatch.LOGGER.error(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: the transfer DROPPED the hull's scale (x{} -> x{}).",
                            slowpassScale, testSubLevel.logicalPose().scale().x());
                    }
                    slowpassStep = 4;
                    slowpassMark = slowpassTicks;
                    // Move the probe next to the bar's landing spot in the Nether.
                    if (prober != null) {
                        prober.teleportTo(nether, siteOrigin.x + 57.0, 181.0, siteOrigin.z, 90.0f, 10.0f);
                    }
                    ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: full-passage commit landed the bar in the nether - driving it straight back at 0.8 b/s under the arrival grace, staff-stamped.");
                } else if (slowpassTicks - slowpassMark > 200) {
                    finishSlowpass(server, overworld, false,
                        "the bar sat wholly past the doorway for 10 s and the full-passage commit never fired");
                    return;
                }
                break;
            }
            case 4: { // staff-driven return to the overworld
                if (testSubLevel.getLevel() == overworld) {
                    // Arrival back in the overworld records whether the scale survived the return
                    // trip, using the same 0.01 tolerance.
                    slowpassRun[2] = Math.abs(testSubLevel.logicalPose().scale().x() - slowpassScale) < 0.01;
                    slowpassStep = 5;
                    slowpassMark = slowpassTicks;
                    ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: driven return crossed under the grace bar - now deleting every portal entity and re-judging the gates from anchors alone.");
                } else {
                    // Each tick, the hull is marked as staff-dragged before it is held at -0.8,
                    // reversing the step 2 push. This is the driven case the arrival grace must
                    // let through.
                    SubLevelDriveSignals.noteStaffDrag(testSubLevel.getUniqueId());
                    holdSlowpass(-0.8);
                    // Budget of 300 ticks since the commit for the return to cross.
                    if (slowpassTicks - slowpassMark > 300) {
                        finishSlowpass(server, overworld, false,
                            "the staff-driven return never crossed (grace/pull-back still holding a driven hull)");
                        return;
                    }
                }
                break;
            }
            case 5: { // delete every portal entity; judge the anchor-only floor
                // The re-centre teleport runs once. If the level's container is not a server
                // container, the step simply retries on the next tick.
                if (!slowpassRecentred) {
                    // Re-centre the returned bar on the portal's x/y, keeping its z.
                    if (SubLevelContainer.getContainer(
                            testSubLevel.getLevel()) instanceof ServerSubLevelContainer sc) {
                        Vector3d centred = new Vector3d(
                            slowpassPortalCentre.x, slowpassPortalCentre.y,
                            testSubLevel.logicalPose().position().z());
                        // Only x/y move to the saved doorway centre. z and orientation are kept,
                        // so the bar still spans the same plane z.
                        sc.physicsSystem().getPipeline().teleport(testSubLevel, centred,
                            testSubLevel.logicalPose().orientation());
                        slowpassRecentred = true;
                        slowpassMark = slowpassTicks;
                        break;
                    }
                    break;
                }
                holdSlowpass(0.0);
                // Waits 12 ticks after the re-centre before discarding either portal, then 4 more
                // ticks after that before judging. From then on only anchors can describe the cut.
                if (slowpassTicks - slowpassMark < 12) break;
                if (testPortal != null && !testPortal.isRemoved()) testPortal.discard();
                if (slowpassReversePortal != null && !slowpassReversePortal.isRemoved()) {
                    slowpassReversePortal.discard();
                }
                if (slowpassTicks - slowpassMark < 16) break;
                // Without a straddling bar there is no cut to judge, so failing here counts as a
                // failure rather than a silent pass.
                if (!slowpassStillStraddling()) {
                    finishSlowpass(server, overworld, false,
                        "the returned bar is not straddling the plane any more (pivot "
                            + testSubLevel.logicalPose().position() + ") - the anchor-only check has nothing to judge");
                    return;
                }
                boolean planes = !SubLevelGhostCollision.pickKeepPlanes(testSubLevel).isEmpty();
                // Behind point at base z+8, two blocks past the last placed block at base z+6, on
                // the far side of the plane at scale 1.
                Vector3d behindCentre = new Vector3d(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 8.0);
                List<SubLevelGhostCollision.PlotGate> gates = SubLevelGhostCollision.realGatesFor(
                    testSubLevel, null,
                    new AABB(behindCentre.x - 0.3, behindCentre.y - 0.9, behindCentre.z - 0.3,
                        behindCentre.x + 0.3, behindCentre.y + 0.9, behindCentre.z + 0.3));
                boolean throughAir = gates != null && !gates.isEmpty()
                    && gates.stream().noneMatch(g -> g.solidAt(slowpassThroughPlot));
                // Both default to true, so with no player online the flag rests only on the planes
                // and the gates.
                boolean behindRefused = true;
                boolean anchorPredicate = true;
                if (prober != null) {
                    prober.teleportTo(overworld, base.getX() + 0.5, base.getY() + 0.5, slowpassPlaneZ + 3.0, 180.0f, 10.0f);
                    anchorPredicate = SubLevelCrossingPick.wrongSideRefusal(
                        overworld, prober.getEyePosition(), slowpassThroughPlot);
                    behindRefused = !prober.canInteractWithBlock(slowpassThroughPlot, 1.0);
                }
                // The anchor predicate result is logged but not part of the flag.
                slowpassRun[3] = planes && throughAir && behindRefused;
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: anchor-only gates {} (planes {}, through-air {}, behind refused {}, predicate says {}) - hoisting the bar {} blocks above the frame; the recorded doorway must NOT re-engage on the plane's extension.",
                    verdict(slowpassRun[3]), planes, throughAir, behindRefused, anchorPredicate, 8.0);
                // Overpass: the bar spans the anchored plane z while clear of every real extent.
                slowpassHoisted = false;
                // The hoisted flag was reset above, so step 6 starts with its one-shot teleport.
                slowpassStep = 6;
                slowpassMark = slowpassTicks;
                break;
            }
            case 6: { // hoist the bar above the frame and judge the location-only cut
                if (!slowpassHoisted) {
                    // Lift the bar straight up by 8 blocks, keeping its orientation.
                    if (SubLevelContainer.getContainer(
                            testSubLevel.getLevel()) instanceof ServerSubLevelContainer sc) {
                        // A pure +8 y move leaves the z span unchanged, so the bar still spans the
                        // plane z while sitting clear of the 3-block-tall doorway.
                        Vector3d hoisted = new Vector3d(testSubLevel.logicalPose().position()).add(0, 8.0, 0);
                        sc.physicsSystem().getPipeline().teleport(testSubLevel, hoisted,
                            testSubLevel.logicalPose().orientation());
                        slowpassHoisted = true;
                        slowpassMark = slowpassTicks;
                        break;
                    }
                    break;
                }
                holdSlowpass(0.0);
                // Waits 6 ticks after the hoist before judging.
                if (slowpassTicks - slowpassMark < 6) break;
                if (!slowpassStillStraddling()) {
                    finishSlowpass(server, overworld, false,
                        "the hoisted bar stopped spanning the plane z (pivot "
                            + testSubLevel.logicalPose().position() + ") - the overpass check has nothing to judge");
                    return;
                }
                Vector3d[] hoistedCorners = SubLevelGhostCollision.posedCorners(testSubLevel);
                // The cut counts as silent when no anchored plane spans the hoisted corners, and
                // also when the corners could not be obtained.
                SubLevelTransitAnchors.AnchoredPlane anchoredCut = hoistedCorners == null ? null
                    : SubLevelTransitAnchors.anchoredPlaneSpanning(
                        testSubLevel.getUniqueId(), overworld.dimension(), hoistedCorners);
                boolean cutSilent = anchoredCut == null;
                boolean planesGone = SubLevelGhostCollision.pickKeepPlanes(testSubLevel).isEmpty();
                // The box runs from 0.5 to 3 blocks past the plane z, 2 blocks wide and 4 tall
                // around the hoisted pivot.
                List<SubLevelGhostCollision.PlotGate> hoistedGates = SubLevelGhostCollision.realGatesFor(
                    testSubLevel, null,
                    new AABB(testSubLevel.logicalPose().position().x - 1.0,
                        testSubLevel.logicalPose().position().y - 2.0, slowpassPlaneZ + 0.5,
                        testSubLevel.logicalPose().position().x + 1.0,
                        testSubLevel.logicalPose().position().y + 2.0, slowpassPlaneZ + 3.0));
                // Unlike steps 1 and 5, an empty or null gate list passes here: with no gates
                // there is nothing cutting the through-block away.
                boolean solidAgain = hoistedGates == null || hoistedGates.isEmpty()
                    || hoistedGates.stream().allMatch(g -> g.solidAt(slowpassThroughPlot));
                // The leg passes only if all five flags are true. Each slot was cleared at the
                // start and set by its own step on this run.
                slowpassRun[4] = cutSilent && planesGone && solidAgain;
                finishSlowpass(server, overworld,
                    slowpassRun[0] && slowpassRun[1] && slowpassRun[2] && slowpassRun[3] && slowpassRun[4],
                    "backside " + verdict(slowpassRun[0]) + ", full-passage commit " + verdict(slowpassRun[1])
                        + ", driven grace bypass " + verdict(slowpassRun[2]) + ", anchor-only gates "
                        + verdict(slowpassRun[3]) + ", overpass release " + verdict(slowpassRun[4])
                        + " (cut silent " + cutSilent + ", planes gone " + planesGone + ", solid again " + solidAgain + ")");
                break;
            }
            default:
                break;
        }
    }
}
