/*
 * Runs a staged server-side self-test of sub-level transit through Immersive Portals portals, with
 * every piece of state held in static fields that the phase handlers share. Rider probes are fed
 * once per tick by probeRiders and judged once by evaluateRiders. The wrong-side lurkers are
 * judged from their caught flags. The break-off leg moves through fixed steps: startBreakoffLeg
 * builds and assembles a seven-block bar and places a portal, then sets the BREAKOFF phase.
 * tickBreakoff waits for a stable straddle, snapshots the existing hulls, breaks the connector and
 * then waits for the split piece. finishBreakoff logs the verdict, removes every hull created
 * since the snapshot, clears state and always starts the slow-pass leg.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;

public final class SubLevelPortalTransitSelfTest {
    /**
     * Stages of the self-test; startBreakoffLeg switches to BREAKOFF, and finishBreakoff hands
     * over to the slow-pass leg whether or not the break-off passed.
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

    /**
     * An armor stand placed on one side of the crossing together with its spawn point; caught and
     * caughtWhy record whether collision stopped it and why, and only caught affects the verdict.
     */
    private static final class WrongSideProbe {
        ArmorStand stand;
        String name;
        double spawnX;
        double spawnY;
        double spawnZ;
        boolean caught;
        String caughtWhy;
    }

    /**
     * A rider test actor: an ArmorStand carried on the vehicle's deck, followed while it
     * is on the other side of the portal plane from the vehicle.
     */
    private static final class RiderProbe {
        ArmorStand stand;
        String name;
        /**
         * Ticks spent on the opposite side of the plane from the vehicle pivot; only these ticks
         * feed groundedTicks and maxDrop.
         */
        int windowTicks;
        int groundedTicks;
        /**
         * Largest distance the stand sat below the deck top projected onto its own side; a stand
         * above that level contributes a negative value, which never raises the maximum.
         */
        double maxDrop;
        boolean passed;
    }

    /**
     * Current stage and the ticks spent in it; phaseTicks goes back to 0 whenever a leg sets a new
     * phase.
     */
    private static Phase phase;
    private static int phaseTicks;
    /**
     * True only when both rider probes exist and both passed.
     */
    private static boolean ridersPassed;
    /**
     * The sub-level under test, shared by the probes and the break-off steps; startBreakoffLeg
     * replaces it after cleanup().
     */
    private static ServerSubLevel testSubLevel;
    private static Portal testPortal;
    /**
     * Reference point for every test position; both the probes and the break-off bar are placed
     * relative to it.
     */
    private static Vec3 siteOrigin;
    private static RiderProbe bowRider;
    private static RiderProbe sternRider;
    /**
     * Arms the per-tick stern rider trace and the window-tick logging of the rider probe.
     */
    private static final boolean STERN_PROBE;
    private static WrongSideProbe originLurker;
    private static WrongSideProbe destLurker;
    private static boolean wrongSideSpawned;
    private static boolean wrongSidePassed;
    /**
     * 0 while waiting for the straddle to latch, 1 after the connector is broken; the failure
     * texts treat any value below 2 as "before the break".
     */
    private static int breakoffStep;
    private static int breakoffTicks;
    /**
     * Consecutive ticks on which a nether doorway was seen; a single miss resets it to 0.
     */
    private static int breakoffStableTicks;
    private static boolean breakoffPassed;
    private static boolean breakoffLegRan;
    /**
     * Hull UUIDs taken just before the break; newHullIn treats anything outside these sets as new,
     * and returns null while they are null.
     */
    private static Set<UUID> breakoffNetherBefore;
    private static Set<UUID> breakoffOverworldBefore;
    /**
     * Plot-space cells of the connector (offset 3 along the bar) and the far block (offset 5), set
     * after assembly.
     */
    private static BlockPos breakoffConnectorPlot;
    private static BlockPos breakoffFarPlot;
    /**
     * A copy of the parent pivot at the moment of the break, so that later pose changes cannot
     * alter the baseline used for drift.
     */
    private static Vector3d breakoffHeldPivot;

    /**
     * Verdict on the wrong-side lurkers: a lurker that was caught by collision on the side
     * the vehicle did not enter from fails the check.
     */
    private static void evaluateWrongSideLurkers() {
        // The check cannot pass if the lurkers were never placed, so the method stops here without
        // judging either one.
        if (!wrongSideSpawned) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: wrong-side lurkers FAIL - never spawned (the vehicle never reached the plane with the leg still healthy).");
            return;
        } else {
            // Assume a pass once the lurkers are spawned; either lurker being caught clears the
            // flag again.
            wrongSidePassed = true;
        }
        evaluateWrongSideLurker(originLurker);
        evaluateWrongSideLurker(destLurker);
    }

    private static void evaluateWrongSideLurker(WrongSideProbe lurker) {
        if (lurker == null) {
            // Not spawned on this run.
            return;
        } else if (lurker.caught) {
            wrongSidePassed = false;
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} lurker FAIL - {} (the crossing has collision on the side the vehicle did not enter from).", lurker.name, lurker.caughtWhy);
        } else {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} lurker PASS - fell freely through the wrong side.", lurker.name);
        }
    }

    /**
     * Per-tick rider probe: measures each rider against the deck top while the rider and
     * the vehicle pivot are on different sides of the portal plane.
     */
    private static void probeRiders(Vector3d vehiclePivot) {
        // No vehicle left means no plane comparison is possible, so the tick is skipped without
        // touching the probes.
        if (testSubLevel == null || testSubLevel.isRemoved()) {
            return;
        } else {
            // Sides are decided by z alone: the plane is taken at siteOrigin.z + 32, so with an
            // origin z of 100 a pivot at z 132.5 counts as across.
            boolean shipAcross = vehiclePivot.z > (double) siteOrigin.z + 32.0;
            // The bounding-box top is compared directly with the stands' world Y, both here and in
            // evaluateRider.
            double deckTop = testSubLevel.boundingBox().maxY();
            probeRider(bowRider, shipAcross, deckTop);
            probeRider(sternRider, shipAcross, deckTop);
        }
    }

    private static void probeRider(RiderProbe rider, boolean shipAcross, double shipDeckTop) {
        // Missing or dead stands are not counted here; evaluateRider reports them as failures.
        if (rider == null || rider.stand == null || !rider.stand.isAlive()) {
            return;
        }
        // Uses the same z threshold as the vehicle so that both sides are judged consistently.
        boolean riderAcross = rider.stand.getZ() > (double) siteOrigin.z + 32.0;
        if (STERN_PROBE && "stern".equals(rider.name)) {
            // Stern trace: the stand's position and motion next to the vehicle pivot.
            Vector3d pivot = testSubLevel.logicalPose().position();
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: stern trace - stand ({}, {}, {}) dy {} onGround {} | ship pivot z {} (stern z {}), across {}/{}.", format(rider.stand.getX()), format(rider.stand.getY()), format(rider.stand.getZ()), String.format(Locale.ROOT, "%.4f", rider.stand.getDeltaMovement().y), rider.stand.onGround(), format(pivot.z), format(pivot.z - 3.5), riderAcross, shipAcross);
        }
        if (riderAcross == shipAcross) {
            // Same side as the vehicle: nothing to judge.
            return;
        } else {
            // The window covers only the ticks on which the rider and the pivot are split by the
            // plane.
            rider.windowTicks++;
            if (rider.stand.onGround()) {
                rider.groundedTicks++;
            }
            // Deck top as projected onto the rider's side of the plane.
            double riderSideDeckTop = riderAcross ? shipDeckTop + -1.0 : shipDeckTop - -1.0;
            // With a deck top of 70, a rider that is across is measured against 69 and one on the
            // near side against 71; a stand at y 68.2 across therefore gives a drop of 0.8.
            rider.maxDrop = Math.max(rider.maxDrop, riderSideDeckTop - rider.stand.getY());
            if (STERN_PROBE) {
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} window tick {} - y {} (side deck top {}), dy {}, onGround {}, at ({}, {}).", rider.name, rider.windowTicks, format(rider.stand.getY()), format(riderSideDeckTop), String.format(Locale.ROOT, "%.4f", rider.stand.getDeltaMovement().y), rider.stand.onGround(), format(rider.stand.getX()), format(rider.stand.getZ()));
            }
        }
    }

    /**
     * Needs testSubLevel to be non-null, because its bounds are read before either rider is
     * judged.
     */
    private static void evaluateRiders() {
        BoundingBox3dc bounds = testSubLevel.boundingBox();
        evaluateRider(bowRider, bounds);
        evaluateRider(sternRider, bounds);
        ridersPassed = bowRider != null && bowRider.passed && sternRider != null && sternRider.passed;
    }

    private static void evaluateRider(RiderProbe rider, BoundingBox3dc bounds) {
        if (rider == null) {
            return;
        }
        if (rider.stand == null || !rider.stand.isAlive()) {
            rider.passed = false;
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} rider FAIL - the rider disappeared during the crossing.", rider.name);
            return;
        }
        double x = rider.stand.getX();
        double y = rider.stand.getY();
        double z = rider.stand.getZ();
        // Accepts a stand within 2 blocks of the hull horizontally and within 1.5 of the deck top
        // vertically; with a top of 70, any y strictly between 68.5 and 71.5 passes.
        boolean onDeck = x > bounds.minX() - 2.0 && x < bounds.maxX() + 2.0 && z > bounds.minZ() - 2.0 && z < bounds.maxZ() + 2.0 && Math.abs(y - bounds.maxY()) < 1.5;
        // A window shorter than 4 ticks is judged on the final pose alone; a longer one also
        // needs a grounded majority and less than 1.5 blocks of sink below the projected deck.
        boolean heldDuringWindow = rider.windowTicks < 4 || rider.groundedTicks * 2 >= rider.windowTicks && rider.maxDrop < 1.5;
        // Example: a 10-tick window with 5 grounded ticks and a 0.9 drop holds; with 4 grounded
        // ticks it fails, even though the rider ends on the deck.
        rider.passed = onDeck && heldDuringWindow;
        // When both checks fail, the message names the off-deck failure.
        String verdict = rider.passed ? "PASS" : (!onDeck ? "FAIL (not on the deck - fell, or was teleported by something other than its own crossing)" : "FAIL (airborne/sinking while separated from the vehicle - the ghost deck did not hold it)");
        String message = "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} rider {} - at ({}, {}, {}), deck top {}, ghost window {} tick(s) ({} grounded), max sink below projected deck {}.";
        if (rider.passed) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} rider {} - at ({}, {}, {}), deck top {}, ghost window {} tick(s) ({} grounded), max sink below projected deck {}.", rider.name, verdict, format(x), format(y), format(z), format(bounds.maxY()), rider.windowTicks, rider.groundedTicks, format(rider.maxDrop));
        } else {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} rider {} - at ({}, {}, {}), deck top {}, ghost window {} tick(s) ({} grounded), max sink below projected deck {}.", rider.name, verdict, format(x), format(y), format(z), format(bounds.maxY()), rider.windowTicks, rider.groundedTicks, format(rider.maxDrop));
        }
    }

    /**
     * The straddle break-off leg: a seven-block bar assembled in the overworld through a
     * portal to the nether. Once the straddle latches, the connector block is broken and the
     * split-off piece must be re-homed to the nether while the parent stays in the overworld.
     * Afterwards the slow-pass leg is started.
     */
    private static void startBreakoffLeg(MinecraftServer server, ServerLevel overworld) {
        // Clears whatever the previous leg left behind before any break-off state is reset or new
        // blocks are placed.
        cleanup();
        breakoffLegRan = true;
        breakoffPassed = false;
        breakoffStep = 0;
        breakoffTicks = 0;
        breakoffStableTicks = 0;
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting straddle break-off leg (bar through an overworld->nether portal).");
        // A missing nether still goes through finishBreakoff, so the slow-pass leg starts anyway.
        ServerLevel nether = server.getLevel(Level.NETHER);
        if (nether == null) {
            finishBreakoff(server, overworld, false, "no Nether level on this server");
            return;
        }
        // The bar starts one block over in x and one up from the site origin and runs seven blocks
        // along +z, from base.z to base.z + 6.
        BlockPos base = BlockPos.containing(siteOrigin).offset(1, 1, 0);
        List<BlockPos> blocks = new ArrayList<>();
        for (int dz = 0; dz < 7; dz++) {
            BlockPos pos = base.offset(0, 0, dz);
            overworld.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
            blocks.add(pos);
        }
        // Inclusive single-column box that matches the seven placed blocks exactly.
        BoundingBox3i bounds = new BoundingBox3i(base.getX(), base.getY(), base.getZ(), base.getX(), base.getY(), base.getZ() + 6);
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(overworld, base, blocks, bounds);
        if (testSubLevel == null) {
            finishBreakoff(server, overworld, false, "bar assembly returned null at " + base);
            return;
        }
        BoundingBox3ic plot = testSubLevel.getPlot().getBoundingBox();
        // Assumes plot minimum maps to the bar's base block, so offsets 3 and 5 along plot z are
        // the fourth and sixth blocks; the check below verifies this assumption.
        breakoffConnectorPlot = new BlockPos(plot.minX(), plot.minY(), plot.minZ() + 3);
        breakoffFarPlot = new BlockPos(plot.minX(), plot.minY(), plot.minZ() + 5);
        Vector3d connectorWorld = testSubLevel.logicalPose().transformPosition(new Vector3d((double) breakoffConnectorPlot.getX() + 0.5, (double) breakoffConnectorPlot.getY() + 0.5, (double) breakoffConnectorPlot.getZ() + 0.5));
        // For a base at (10, 65, 20), the connector center is expected near (10.5, 65.5, 23.5); a
        // pose that puts it more than one block away aborts the leg.
        Vector3d connectorExpected = new Vector3d((double) base.getX() + 0.5, (double) base.getY() + 0.5, (double) base.getZ() + 3.5);
        if (connectorWorld.distance(connectorExpected) > 1.0) {
            finishBreakoff(server, overworld, false, "plot-coordinate mapping is not min-to-min (connector expected near " + connectorExpected + ", pose puts it at " + connectorWorld + ")");
            return;
        }
        testPortal = Portal.ENTITY_TYPE.create(overworld);
        if (testPortal == null) {
            finishBreakoff(server, overworld, false, "could not create the portal entity");
            return;
        }
        // The portal plane sits at base.z + 5, so bar offsets 0–4 lie before it and 5–6 past it;
        // breaking offset 3 separates offsets 0–2 from 4–6, leaving the straddling piece.
        testPortal.setOriginPos(new Vec3((double) base.getX() + 0.5, (double) base.getY() + 0.5, (double) base.getZ() + 5.0));
        testPortal.setDestinationDimension(nether.dimension());
        testPortal.setDestination(new Vec3(siteOrigin.x + 40.0, 180.0, siteOrigin.z));
        // A 3 by 3 opening spanning x and y, so its plane lies across the bar's z axis.
        testPortal.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 3.0, 3.0);
        overworld.addFreshEntity(testPortal);
        // The phase changes only after the portal is added, so tickBreakoff never runs against a
        // partly built rig.
        phase = Phase.BREAKOFF;
        phaseTicks = 0;
    }

    private static void tickBreakoff(MinecraftServer server, ServerLevel overworld) {
        ServerLevel nether = server.getLevel(Level.NETHER);
        if (nether == null || testSubLevel == null || testSubLevel.isRemoved()) {
            // The failure reason depends on whether the break has already happened.
            finishBreakoff(server, overworld, false, breakoffStep < 2 ? "the bar disappeared before the break" : "the parent disappeared after the break (policed or transferred away)");
            return;
        }
        breakoffTicks++;
        // After 400 ticks the leg fails, with a reason worked out from how far it got.
        if (breakoffTicks > 400) {
            finishBreakoff(server, overworld, false, diagnoseBreakoffTimeout(server, overworld, nether));
            return;
        }
        if (SubLevelContainer.getContainer(overworld) instanceof ServerSubLevelContainer container) {
            // Zeroes the bar's velocity every tick so it stays where it was assembled, keeping the
            // drift check meaningful.
            container.physicsSystem().getPipeline().resetVelocity(testSubLevel);
        }
        switch(breakoffStep) {
            case 0:
                List<SubLevelGhostCollision.Doorway> doorways = SubLevelGhostCollision.straddledDoorways(testSubLevel);
                boolean latched = doorways.stream().anyMatch(d -> d.portal().getDestinationWorld() == nether);
                breakoffStableTicks = latched ? breakoffStableTicks + 1 : 0;
                // Five consecutive ticks with a doorway into the nether count as a stable latch;
                // only then is the break attempted.
                if (breakoffStableTicks >= 5) {
                    // Snapshots every hull in both dimensions before the break, so any hull seen
                    // later can only be a product of the split.
                    breakoffNetherBefore = new HashSet<>();
                    for (ServerSubLevel hull : SubLevelContainer.getContainer(nether).getAllSubLevels()) {
                        breakoffNetherBefore.add(hull.getUniqueId());
                    }
                    breakoffOverworldBefore = new HashSet<>();
                    for (ServerSubLevel hull : SubLevelContainer.getContainer(overworld).getAllSubLevels()) {
                        breakoffOverworldBefore.add(hull.getUniqueId());
                    }
                    breakoffHeldPivot = new Vector3d(testSubLevel.logicalPose().position());
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: break-off rig latched (doorway to the nether) - breaking the connector at plot {}.", breakoffConnectorPlot.toShortString());
                    // The connector is removed by writing air at its plot cell in the overworld; a
                    // refused write ends the leg as a failure.
                    if (!overworld.setBlock(breakoffConnectorPlot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                        finishBreakoff(server, overworld, false, "the connector break was refused");
                        return;
                    }
                    breakoffStep = 1;
                }
                break;
            case 1:
                // Waits here one tick at a time until a new hull appears in the nether; the
                // 400-tick limit covers the case where none ever does.
                ServerSubLevel piece = newHullIn(nether, breakoffNetherBefore);
                if (piece == null) {
                    return;
                }
                // Checks run the moment the split piece appears in the nether.
                boolean parentHome = testSubLevel.getLevel() == overworld;
                // Drift is measured against the pivot held at the break and counts as 0 if no
                // pivot was recorded.
                double parentDrift = breakoffHeldPivot == null ? 0.0 : breakoffHeldPivot.distance(testSubLevel.logicalPose().position());
                // Any new hull in the overworld other than the parent counts as a stale copy and
                // fails the leg.
                ServerSubLevel lingering = newHullIn(overworld, breakoffOverworldBefore);
                BoundingBox3ic pieceBox = piece.getPlot().getBoundingBox();
                // Inclusive plot-box volume, widened to long on the first factor before
                // multiplying; a 1×1×3 box gives 3, and a missing box gives -1.
                long pieceVolume = pieceBox == null ? -1L : (long) (pieceBox.maxX() - pieceBox.minX() + 1) * (pieceBox.maxY() - pieceBox.minY() + 1) * (pieceBox.maxZ() - pieceBox.minZ() + 1);
                // Both the connector cell and the far cell must be air in the parent plot, because
                // the far block belongs to the piece that moved away.
                boolean plotClear = overworld.getBlockState(breakoffConnectorPlot).isAir() && overworld.getBlockState(breakoffFarPlot).isAir();
                // No collision gate around the broken connector may still be solid at the
                // broken cells.
                Vector3d connectorWorld = testSubLevel.logicalPose().transformPosition(new Vector3d((double) breakoffConnectorPlot.getX() + 0.5, (double) breakoffConnectorPlot.getY() + 0.5, (double) breakoffConnectorPlot.getZ() + 0.5));
                // A probe box 0.6 wide and 1.8 tall, centered on the broken connector's world
                // position, selects the gates to inspect.
                List<SubLevelGhostCollision.PlotGate> gates = SubLevelGhostCollision.realGatesFor(testSubLevel, null, new AABB(connectorWorld.x - 0.3, connectorWorld.y - 0.9, connectorWorld.z - 0.3, connectorWorld.x + 0.3, connectorWorld.y + 0.9, connectorWorld.z + 0.3));
                // A null gate list counts as clear.
                boolean gatesClear = gates == null || gates.stream().noneMatch(g -> {
                    return g.solidAt(breakoffConnectorPlot) || g.solidAt(breakoffFarPlot);
                });
                // The parent must stay in the overworld and within 3 blocks of its held pivot,
                // with no stale copy and no solid remains in the plot or the gates.
                boolean pass = parentHome && parentDrift < 3.0 && lingering == null && plotClear && gatesClear;
                finishBreakoff(server, overworld, pass, "piece " + piece.getUniqueId() + " re-homed to the nether (" + pieceVolume + " block(s) by plot box), parent home " + (parentHome ? "UNCHANGED" : "FLIPPED to " + testSubLevel.getLevel().dimension().location()) + ", parent pivot drift " + format(parentDrift) + ", broken cells " + (plotClear ? "clear" : "STILL SOLID in the parent plot") + ", collision gates " + (gatesClear ? "clear" : "STILL SOLID at the broken blocks") + (lingering == null ? "" : ", STALE overworld copy " + lingering.getUniqueId()));
                break;
        }
    }

    /**
     * Checks run in order from the earliest stage: the latch was never reached, then the parent
     * changed dimension, then the piece stayed in the overworld; otherwise no piece was seen at
     * all.
     */
    private static String diagnoseBreakoffTimeout(MinecraftServer server, ServerLevel overworld, ServerLevel nether) {
        if (breakoffStep == 0) {
            return "the straddle scan never latched the doorway (straddledDoorways stayed empty)";
        } else if (testSubLevel != null && !testSubLevel.isRemoved() && testSubLevel.getLevel() != overworld) {
            return "the PARENT dimension-hopped after the break (edit-induced crossing not suppressed)";
        }
        ServerSubLevel stalePiece = newHullIn(overworld, breakoffOverworldBefore);
        if (stalePiece != null) {
            return "the split piece " + stalePiece.getUniqueId() + " stayed in the overworld (re-homing never fired)";
        }
        return "no split piece ever appeared in either dimension (heat-map split did not run?)";
    }

    /**
     * Returns the first live hull that is neither in the snapshot nor the parent, in the
     * container's iteration order; it returns null when there is no snapshot or the level has no
     * server container.
     */
    private static ServerSubLevel newHullIn(ServerLevel level, Set<UUID> before) {
        if (before == null || !(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
            return null;
        }
        for (ServerSubLevel hull : container.getAllSubLevels()) {
            if (!hull.isRemoved() && !before.contains(hull.getUniqueId()) && (testSubLevel == null || !hull.getUniqueId().equals(testSubLevel.getUniqueId()))) {
                return hull;
            }
        }
        return null;
    }

    private static void finishBreakoff(MinecraftServer server, ServerLevel overworld, boolean pass, String detail) {
        breakoffPassed = pass;
        // The verdict is logged before cleanup so that the detail text still describes the state
        // being judged.
        if (pass) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: straddle break-off PASS - {}.", detail);
        } else {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: straddle break-off FAIL - {}.", detail);
        }
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Without a nether, only overworld hulls are swept.
        for (ServerLevel level : nether == null ? List.of(overworld) : List.of(overworld, nether)) {
            Set<UUID> before = level == overworld ? breakoffOverworldBefore : breakoffNetherBefore;
            ServerSubLevel minted;
            // Repeats until no new hull remains, removing every hull created since the snapshot in
            // this dimension; when the snapshot is null, newHullIn returns null and nothing is
            // removed.
            while ((minted = newHullIn(level, before)) != null && SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer c) {
                c.removeSubLevel(minted, SubLevelRemovalReason.REMOVED);
            }
        }
        // The snapshots are cleared only after the sweep, because that sweep depends on them.
        breakoffNetherBefore = null;
        breakoffOverworldBefore = null;
        cleanup();
        // Hand off to the slow-pass straddle leg.
        startSlowpassLeg(server, overworld, 1.0);
    }
}
