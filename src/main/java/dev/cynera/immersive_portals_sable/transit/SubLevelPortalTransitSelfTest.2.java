/*
 * Runs a staged, tick-by-tick self-test that drives assembled Sable sub-levels (test vehicles)
 * through Immersive Portals portals and logs a PASS or FAIL line for each leg. All state lives in
 * static fields, and the Phase enum acts as a single state machine that tick advances on each
 * call. WAITING waits for a player and 20 s of real time, then fixes siteOrigin and hands over to
 * a leg starter. Each later phase reads the vehicle's pose, records a verdict and calls the next
 * start method, which clears the previous leg and restages. The phase is set only after staging
 * succeeds. Tick-count timeouts make every leg move on even when it fails.
 */
package dev.cynera.immersive_portals_sable.transit;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2i;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Holds no instances: the run, its rig entities and its verdict flags are all static, so only one
 * self-test run can be in progress at a time.
 */
public final class SubLevelPortalTransitSelfTest {

    /** When true, the run skips the same-dimension legs and starts with the cross-dimension legs. */
    private static final boolean NETHER_ONLY;

    /** When true, the run is reduced to the interaction leg alone, on a held mid-straddle rig. */
    private static final boolean INTERACTION_ONLY;

    /**
     * Zero means no player has been seen yet. It is set once from System.nanoTime and starts the
     * 20 s real-time gate in WAITING.
     */
    private static long firstPlayerSeenNanos;

    /**
     * Current step of the state machine. DONE is terminal: tick returns at once.
     */
    private static Phase phase;
    /**
     * Decremented on each WAITING tick while a player is online; staging waits until it reaches
     * zero. It is set to 1 to recheck on the next tick and to 100 after a teleport.
     */
    private static int settleCountdown;
    /**
     * Per-phase tick counter used for timeouts, reset whenever a phase begins. In CROSS_DIM it
     * also paces the progress log every 60 ticks.
     */
    private static int phaseTicks;
    /**
     * Counts ticks on which both riders were across, up to the 10 needed. It grows only while
     * bothAcross holds, so the ticks need not be consecutive.
     */
    private static int riderSettleTicks;

    /**
     * Each flag holds its leg's verdict as decided in tick. A leg that times out before deciding
     * leaves its flag false.
     */
    private static boolean sameDimPassed;
    private static boolean crossDimPassed;
    private static boolean relocationPassed;
    private static boolean chainPassed;
    private static boolean chainFastPassed;

    /**
     * The vehicle under test. After a cross-dimension transfer it is found again in the Nether
     * container by its unique id. It is null when assembly failed.
     */
    private static ServerSubLevel testSubLevel;
    /**
     * In the chain rig, the entry portal of frame A as returned by spawnChainFrame.
     */
    private static Portal testPortal;
    /**
     * In the chain rig, the entry portal of frame B, placed 2 blocks past frame A's exit.
     */
    private static Portal testPortalB;
    /** Portal entities of the chain frames beyond {@link #testPortal} and {@link #testPortalB}. */
    private static final List<Portal> extraFramePortals;
    /**
     * Anchor for every rig coordinate: the player's floored position plus (24, 28, 0). A player at
     * (100.7, 64.2, -5.3) gives (124, 92, -6).
     */
    private static Vec3 siteOrigin;

    /** Sub-level staged to occupy the Nether plot slot the relocation leg's vehicle would arrive in. */
    private static ServerSubLevel slotBlocker;
    /**
     * Used as the blocker-intact verdict when slotBlocker is null, because then there is no
     * sub-level to look up.
     */
    private static boolean blockerIsWorldResident;
    /**
     * Blocked slot coordinates are relative to the Nether container origin. They are compared
     * against the arrival plot minus that same origin.
     */
    private static int blockedSlotX;
    private static int blockedSlotZ;

    /**
     * Probes for riders standing at the two ends of the hull; isAcross and chainRiderZone read
     * them.
     */
    private static RiderProbe bowRider;
    private static RiderProbe sternRider;

    // -------------------------------------------------------------------------
    // Phase driver
    // -------------------------------------------------------------------------

    private enum Phase {
        /**
         * tick never sequences by ordinal. Each case names its successor through a start method,
         * and a failed chain even jumps straight to advanceToCrossDim.
         */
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
     * Called once per server tick. Each case waits on its condition, records a pass, or gives up
     * after its tick budget and starts the next leg anyway.
     */
    private static void tick(MinecraftServer server) {
        // Checked before any level or player lookup so a finished run costs nothing per tick.
        if (phase == Phase.DONE) return;

        ServerLevel overworld = server.overworld();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        switch (phase) {

            case WAITING -> {
                // With no player online nothing counts down and the real-time clock does not
                // start.
                if (players.isEmpty()) return;
                if (firstPlayerSeenNanos == 0) firstPlayerSeenNanos = System.nanoTime();
                // Pre-decrement: after a reset to 100, staging proceeds on the 100th WAITING tick
                // that has a player online.
                if (--settleCountdown > 0) return;
                // Require 20 s of real time since the first player appeared before touching terrain.
                if (System.nanoTime() - firstPlayerSeenNanos < 20_000_000_000L) {
                    settleCountdown = 1;
                    return;
                }
                // Only the first listed player is used for staging; List.getFirst needs Java 21.
                ServerPlayer player = players.getFirst();
                if (player.level() != overworld) {
                    // The scenario is staged in the overworld: move the player there first.
                    BlockPos spawn = overworld.getSharedSpawnPos();
                    ImmersivePortalsSablePatch.LOGGER.warn(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: first player is in {} - teleporting to the overworld spawn before staging.",
                            player.level().dimension().location());
                    // Lands on the centre of the spawn block, one block up.
                    player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5,
                            player.getYRot(), player.getXRot());
                    // The real-time clock is not restarted, so after the teleport only the
                    // 100-tick countdown gates staging.
                    settleCountdown = 100; // re-settle before touching any terrain
                    return;
                }
                // Stage the scenario next to the player, above their height.
                siteOrigin = new Vec3(
                        Math.floor(player.getX()) + 24.0,
                        Math.floor(player.getY()) + 28.0,
                        Math.floor(player.getZ()));

                // Tested before NETHER_ONLY, so interaction-only wins when both flags are set.
                if (INTERACTION_ONLY) {
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                                    "TRANSIT SELF-TEST: interaction-only mode - starting at {} with the " +
                                    "held mid-straddle rig (every other leg skipped).", siteOrigin);
                    startInteractionLeg(server, overworld);
                    return;
                }
                if (NETHER_ONLY) {
                    // Skip the same-dimension legs and go straight to the cross-dimension legs.
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: nether-only mode - starting at {} with the " +
                            "cross-dimension legs (same-dimension legs skipped).", siteOrigin);
                    advanceToCrossDim(server, overworld);
                    return;
                }

                ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                        "TRANSIT SELF-TEST: starting at {} (same-dimension leg).", siteOrigin);
                // The destination is siteOrigin + (10, -1, 64). SAME_DIM passes once the vehicle's
                // z exceeds siteOrigin.z + 52, which is 46 for origin z = -6.
                startLeg(overworld, overworld.dimension(),
                        siteOrigin.add(10.0, -1.0, 64.0));
                // No null check here: if startLeg produced no vehicle, the first SAME_DIM tick
                // reports the disappearance.
                phase = Phase.SAME_DIM;
                phaseTicks = 0;
            }

            case SAME_DIM -> {
                // Every vehicle-driven phase starts with this guard so the pose reads below never
                // touch a missing or removed sub-level.
                if (testSubLevel == null || testSubLevel.isRemoved()) {
                    failLeg("same-dimension", "the test vehicle disappeared");
                    return;
                }
                // Called every tick before the pose is read, at the same 8.0 that the slow chain
                // leg uses.
                holdChainCruise(8.0);
                var pos = testSubLevel.logicalPose().position();
                probeRiders(pos);
                // Lurkers are spawned and probed only during SAME_DIM. Their verdict is taken in
                // startChainLeg, once the rider phase is over.
                maybeSpawnWrongSideLurkers(overworld, pos);
                probeWrongSideLurkers();
                if (pos.z > siteOrigin.z + 64.0 - 12.0) {
                    sameDimPassed = true;
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: same-dimension PASS - vehicle arrived at ({}, {}, {}); " +
                            "waiting for the riders to cross by themselves.",
                            format(pos.x), format(pos.y), format(pos.z));
                    phase = Phase.SAME_DIM_RIDERS;
                    phaseTicks = 0;
                    riderSettleTicks = 0;
                } else if (++phaseTicks > 400) {
                    failLeg("same-dimension", "vehicle never arrived (pose at "
                            + format(pos.x) + ", " + format(pos.y) + ", " + format(pos.z) + ")");
                }
            }

            case SAME_DIM_RIDERS -> {
                if (testSubLevel == null || testSubLevel.isRemoved()) {
                    failLeg("bow/stern riders", "the test vehicle disappeared under them");
                    return;
                }
                holdChainCruise(8.0);
                var pos = testSubLevel.logicalPose().position();
                probeRiders(pos);
                probeWrongSideLurkers();

                // Both the bow and the stern must report across. The 10 settle ticks filter out a
                // rider that crosses and is thrown back.
                boolean bothAcross = isAcross(bowRider) && isAcross(sternRider);
                if (bothAcross && ++riderSettleTicks >= 10) {
                    evaluateRiders();
                    startChainLeg(overworld);
                    break;
                }
                // On timeout the riders are still evaluated so their state is logged, and the run
                // continues to the chain leg.
                if (++phaseTicks > 300) {
                    ImmersivePortalsSablePatch.LOGGER.error(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: rider phase timed out - bow across: {}, stern across: {} " +
                            "(a rider that never crossed fell off or was thrown back).",
                            isAcross(bowRider), isAcross(sternRider));
                    evaluateRiders();
                    startChainLeg(overworld);
                }
            }

            case CHAIN -> {
                if (testSubLevel == null || testSubLevel.isRemoved()) {
                    failLeg("double-portal chain", "the test vehicle disappeared");
                    return;
                }
                holdChainCruise(8.0);
                var pos = testSubLevel.logicalPose().position();
                probeChainRiders(pos);
                // The chainPassed guard makes the vehicle pass log once; the phase then stays to
                // wait for the riders.
                if (!chainPassed && chainArrived(pos)) {
                    chainPassed = true;
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: double-portal chain PASS - both frames crossed " +
                            "(X shift proves the second), vehicle at ({}, {}, {}); waiting for the " +
                            "riders to walk the chain.", format(pos.x), format(pos.y), format(pos.z));
                }
                // A rider counts as across once it reports chain zone 2.
                var bothAcross = chainRiderZone(bowRider) == 2 && chainRiderZone(sternRider) == 2;
                // Advancing needs both the vehicle's double crossing and 10 ticks with both riders
                // in zone 2. The vehicle pass alone never ends the phase.
                if (chainPassed && bothAcross && ++riderSettleTicks >= 10) {
                    evaluateChainRiders();
                    startChainFastLeg(overworld);
                    break;
                }
                // The 700-tick budget counts from the start of the chain leg, so the vehicle and
                // the riders share it. If the vehicle never crossed, the run jumps to the
                // cross-dimension legs and skips the fast and Nether chain legs.
                if (++phaseTicks > 700) {
                    if (!chainPassed) {
                        ImmersivePortalsSablePatch.LOGGER.error(
                                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                                "TRANSIT SELF-TEST: double-portal chain FAIL - second crossing never " +
                                "happened (pose at {}, {}, {}).",
                                format(pos.x), format(pos.y), format(pos.z));
                        advanceToCrossDim(server, overworld);
                        return;
                    }
                    ImmersivePortalsSablePatch.LOGGER.error(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: chain rider phase timed out - bow zone {}, stern zone {} " +
                            "(a rider fell off a chain image or was flung by a mis-scoped carry).",
                            chainRiderZone(bowRider), chainRiderZone(sternRider));
                    evaluateChainRiders();
                    startChainFastLeg(overworld);
                }
            }

            case CHAIN_FAST -> {
                if (testSubLevel == null || testSubLevel.isRemoved()) {
                    failLeg("fast double-portal chain", "the test vehicle disappeared");
                    return;
                }
                // Three times the slow chain speed, with no riders on board. The log ties this
                // speed to the frame gap being crossed within the old blanket cooldown.
                holdChainCruise(24.0);
                var pos = testSubLevel.logicalPose().position();
                // No pass guard is needed: the first arrival ends the phase at once.
                if (chainArrived(pos)) {
                    chainFastPassed = true;
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: fast double-portal chain PASS - both frames crossed " +
                            "at {} blocks/s (the gap spans less than the old blanket cooldown), vehicle " +
                            "at ({}, {}, {}).", format(24.0), format(pos.x), format(pos.y), format(pos.z));
                    // The next leg is the Nether chain either way, so a fast-chain failure does
                    // not stop the run.
                    startChainNetherLeg(server, overworld);
                    break;
                }
                if (++phaseTicks > 300) {
                    ImmersivePortalsSablePatch.LOGGER.error(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: fast double-portal chain FAIL - second crossing missed " +
                            "at speed (pose at {}, {}, {}).",
                            format(pos.x), format(pos.y), format(pos.z));
                    startChainNetherLeg(server, overworld);
                }
            }

            // The remaining legs keep their logic in per-phase tick methods that receive the
            // server and the overworld.
            case CHAIN_NETHER -> {
                tickChainNether(server, overworld);
            }

            case LSHAPE -> {
                tickLShape(server, overworld);
            }

            case INTERACTION -> {
                tickInteraction(server, overworld);
            }

            case ANCHOR_RELOAD -> {
                tickAnchorReload(server, overworld);
            }

            case RIDE -> {
                tickRide(server, overworld);
            }

            case CROSS_DIM -> {
                // If the Nether level or its container is missing, transferred stays null and the
                // leg eventually times out.
                ServerLevel nether = server.getLevel(Level.NETHER);
                ServerSubLevelContainer netherContainer =
                        nether == null ? null : SubLevelContainer.getContainer(nether);
                // This lookup relies on the transferred vehicle keeping testSubLevel's unique id
                // in the Nether container.
                ServerSubLevel transferred = (testSubLevel == null || netherContainer == null)
                        ? null
                        : (ServerSubLevel) netherContainer.getSubLevel(testSubLevel.getUniqueId());

                if (transferred != null) {
                    var pos = transferred.logicalPose().position();
                    // The arrival must lie near the expected Nether position of the vehicle.
                    boolean atDestination = Math.abs(pos.x - (siteOrigin.x + 10.0 + 1.5)) < 8.0
                            && pos.y < 192.0 && pos.y > 132.0
                            && Math.abs(pos.z - siteOrigin.z) < 12.0;

                    // The vehicle's tracking players must be carried over to the Nether.
                    boolean watchersSeeded = !transferred.getTrackingPlayers().isEmpty();
                    // An arrival at the right place still fails if no tracking player was carried
                    // over.
                    crossDimPassed = atDestination && watchersSeeded;
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: cross-dimension {} - vehicle in {} at ({}, {}, {}), " +
                            "expected near ({}, {}, {}); watchers carried over: {}.",
                            !atDestination ? "FAIL (wrong arrival position)"
                                    : watchersSeeded ? "PASS"
                                    : "FAIL (tracking watchers not carried over)",
                            nether.dimension().location(),
                            format(pos.x), format(pos.y), format(pos.z),
                            format(siteOrigin.x + 11.5), format(180.0), format(siteOrigin.z),
                            transferred.getTrackingPlayers().size());

                    // The Nether copy is removed here before cleanup, so the relocation leg starts
                    // without it.
                    netherContainer.removeSubLevel(transferred, SubLevelRemovalReason.REMOVED);
                    cleanup();
                    startRelocationLeg(server, overworld);
                    break;
                } else if (++phaseTicks % 60 == 0
                        && testSubLevel != null && !testSubLevel.isRemoved()) {
                    var pos = testSubLevel.logicalPose().position();
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: cross-dimension leg waiting ({} ticks) - overworld pose " +
                            "({}, {}, {}).", phaseTicks, format(pos.x), format(pos.y), format(pos.z));
                }

                // Read after the increment above, so the leg fails on the 401st tick without an
                // arrival.
                if (phaseTicks > 400) {
                    failLeg("cross-dimension", "vehicle never appeared in the Nether"
                            + (testSubLevel != null && !testSubLevel.isRemoved()
                               ? " (still in the overworld)" : ""));
                }
            }

            case CROSS_DIM_RELOCATED -> {
                ServerLevel nether = server.getLevel(Level.NETHER);
                ServerSubLevelContainer netherContainer =
                        nether == null ? null : SubLevelContainer.getContainer(nether);
                ServerSubLevel transferred = (testSubLevel == null || netherContainer == null)
                        ? null
                        : (ServerSubLevel) netherContainer.getSubLevel(testSubLevel.getUniqueId());

                if (transferred != null) {
                    var pos = transferred.logicalPose().position();
                    // Same arrival window as the plain cross-dimension leg.
                    boolean atDestination = Math.abs(pos.x - (siteOrigin.x + 10.0 + 1.5)) < 8.0
                            && pos.y < 192.0 && pos.y > 132.0
                            && Math.abs(pos.z - siteOrigin.z) < 12.0;

                    // The conflict counts as resolved if the vehicle landed in another slot
                    // or the blocker was moved out of the blocked slot.
                    Vector2i origin = netherContainer.getOrigin();
                    // A slot is the plot's ChunkPos minus the container origin, where the
                    // Vector2i's y holds z. Origin (-100, -100) and plot (-98, -100) give slot (2,
                    // 0).
                    ChunkPos arrivedPlot = transferred.getPlot().plotPos;
                    int arrivedSlotX = arrivedPlot.x - origin.x;
                    int arrivedSlotZ = arrivedPlot.z - origin.y;
                    boolean transferRelocated = arrivedSlotX != blockedSlotX || arrivedSlotZ != blockedSlotZ;

                    // Searched by unique id across the server rather than only the Nether, because
                    // the blocker may have been moved to another level.
                    var liveBlocker = slotBlocker == null ? null
                            : findSubLevelByUuid(server, slotBlocker.getUniqueId());
                    // A staged blocker must still exist. Without one, the verdict falls back to
                    // blockerIsWorldResident.
                    boolean blockerIntact = (slotBlocker != null)
                            ? (liveBlocker != null) : blockerIsWorldResident;
                    boolean blockerElsewhere = false;

                    // The pattern match binds blockerContainer only for a server-side container;
                    // otherwise blockerElsewhere stays false.
                    if (liveBlocker != null
                            && SubLevelContainer.getContainer(liveBlocker.getLevel())
                                        instanceof ServerSubLevelContainer blockerContainer) {
                        var blockerPlot = liveBlocker.getPlot().plotPos;
                        var blockerOrigin = blockerContainer.getOrigin();

                        // The blocker counts as moved if its slot differs in either axis or it now
                        // lives in a level other than the Nether.
                        blockerElsewhere = (blockerPlot.x - blockerOrigin.x) != blockedSlotX
                                || (blockerPlot.z - blockerOrigin.y) != blockedSlotZ
                                || liveBlocker.getLevel() != nether;
                    }

                    boolean conflictResolved = transferRelocated || blockerElsewhere;
                    // A pass needs all three: the right arrival place, a resolved slot conflict,
                    // and a blocker that survived.
                    relocationPassed = atDestination && conflictResolved && blockerIntact;
                    // On failure, the verdict names the first failed check in a fixed order:
                    // position, then blocker survival, then the shared slot.
                    String verdict = relocationPassed
                            ? (transferRelocated ? "PASS"
                                    : "PASS (blocker healed aside; arrival slot was free)")
                            : !atDestination ? "FAIL (wrong arrival position)"
                            : !blockerIntact ? "FAIL (the blocking sub-level was destroyed mid-leg)"
                            : !conflictResolved ? "FAIL (both vehicles still share the blocked slot)"
                            : "FAIL (unexpected state)";

                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: occupied-slot relocation {} - blocked slot ({}, {}), " +
                            "arrived in slot ({}, {}) at ({}, {}, {}).",
                            verdict, blockedSlotX, blockedSlotZ, arrivedSlotX, arrivedSlotZ,
                            format(pos.x), format(pos.y), format(pos.z));

                    // Teardown matches the timeout branch below, so the breakoff leg starts from
                    // the same state after a pass or a failure.
                    netherContainer.removeSubLevel(transferred, SubLevelRemovalReason.REMOVED);
                    releaseStagedBlockerBit(server);
                    cleanup();
                    startBreakoffLeg(server, overworld);
                } else if (++phaseTicks > 400) {
                    ImmersivePortalsSablePatch.LOGGER.error(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: occupied-slot relocation FAIL - vehicle never appeared " +
                            "in the Nether{}.",
                            testSubLevel != null && !testSubLevel.isRemoved()
                                    ? " (still in the overworld - transfer was refused?)" : "");
                    // Continue to the breakoff leg regardless.
                    releaseStagedBlockerBit(server);
                    cleanup();
                    startBreakoffLeg(server, overworld);
                }
            }

            case BREAKOFF -> {
                tickBreakoff(server, overworld);
            }

            case SLOWPASS -> {
                tickSlowpass(server, overworld);
            }

            case REAL_NETHER -> {
                tickRealNether(server, overworld);
            }

            case DONE -> {}
        }
    }

    // -------------------------------------------------------------------------
    // Double-portal chain: two frames 2 blocks apart, so the vehicle spans
    // three regions mid-crossing
    // -------------------------------------------------------------------------

    private static void startChainLeg(ServerLevel overworld) {
        // Takes the wrong-side lurker verdict here, at the end of the same-dimension legs and
        // before cleanup runs.
        evaluateWrongSideLurkers();
        cleanup();
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                "TRANSIT SELF-TEST: starting double-portal chain leg (hull {} long, frame gap {} - the " +
                "vehicle spans three regions mid-crossing).", 11, format(2.0));
        // Slow rig with riders. A failed assembly leaves testSubLevel null, which the next line
        // checks.
        stageChainRig(overworld, true, 8.0);
        if (testSubLevel == null) {
            failLeg("double-portal chain", "could not assemble the test vehicle");
            return;
        }
        // The phase changes only after the vehicle exists, so CHAIN never starts without a
        // vehicle.
        phase = Phase.CHAIN;
        phaseTicks = 0;
        riderSettleTicks = 0;
    }

    private static void startChainFastLeg(ServerLevel overworld) {
        // Clears the slow chain rig before restaging on the same siteOrigin.
        cleanup();
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                "TRANSIT SELF-TEST: starting FAST double-portal chain leg ({} blocks/s).",
                format(24.0));
        // No riders at 24 blocks/s; CHAIN_FAST judges only the vehicle's double crossing.
        stageChainRig(overworld, false, 24.0);
        if (testSubLevel == null) {
            failLeg("fast double-portal chain", "could not assemble the test vehicle");
            return;
        }
        phase = Phase.CHAIN_FAST;
        phaseTicks = 0;
    }

    private static void stageChainRig(ServerLevel level, boolean withRiders, double speed) {
        // Builds a hull 3 wide, 2 tall and 11 long (66 oak planks) starting at the floored
        // siteOrigin, along +Z.
        BlockPos base = BlockPos.containing(siteOrigin);
        List<BlockPos> blocks = new ArrayList<>();
        for (int dx = 0; dx < 3; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                for (int dz = 0; dz < 11; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    // Flag 3 sends a block update and syncs the change to clients, so the planks
                    // exist before assembly picks them up.
                    level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    blocks.add(pos);
                }
            }
        }

        // Inclusive maxima (+2, +1, +10) match the loop ranges exactly.
        BoundingBox3i bounds = new BoundingBox3i(
                base.getX(), base.getY(), base.getZ(),
                base.getX() + 2, base.getY() + 1, base.getZ() + 11 - 1);
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(level, base, blocks, bounds);
        // On a failed assembly, no portals, riders or velocity are set up; callers check
        // testSubLevel.
        if (testSubLevel == null) return;

        // Frame A carries the vehicle 30 blocks forward; frame B, 2 blocks past A's exit,
        // shifts it 24 blocks along X.
        extraFramePortals.clear();
        // With origin z = -6, frame A takes the vehicle in at z 10.5 and puts it out at 40.5.
        // Frame B takes it in at 42.5 and puts it out at x + 25.5 = 149.5, z 58.5. A gap of 2
        // blocks under an 11-block hull leaves it in three regions at once.
        testPortal = spawnChainFrame(level,
                new Vec3(siteOrigin.x + 1.5, siteOrigin.y, siteOrigin.z + 16.5),
                new Vec3(siteOrigin.x + 1.5, siteOrigin.y, siteOrigin.z + 16.5 + 30.0));
        testPortalB = spawnChainFrame(level,
                new Vec3(siteOrigin.x + 1.5, siteOrigin.y, siteOrigin.z + 16.5 + 30.0 + 2.0),
                new Vec3(siteOrigin.x + 1.5 + 24.0, siteOrigin.y, siteOrigin.z + 64.5));
        // The count of 8 is only logged, not enforced.
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: " +
                "chain rig staged - {} portal entities across both frames " +
                "(expect 8).",
                2 + extraFramePortals.size());
        // Riders stand at the bow and stern ends of the hull.
        if (withRiders) {
            // The bow rider stands at z + 10.5 and the stern at z + 1.5, both inside the hull's
            // span from siteOrigin.z to siteOrigin.z + 11.
            bowRider = spawnRider(level, "chain-bow", siteOrigin.z + 11.0 - 0.5);
            sternRider = spawnRider(level, "chain-stern", siteOrigin.z + 1.5);
        }

        // A one-time kick of 2 upward plus speed along +Z with no spin. The phases then call
        // holdChainCruise every tick with that same speed.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        container.physicsSystem().getPhysicsHandle(testSubLevel)
                .addLinearAndAngularVelocity(new Vector3d(0.0, 2.0, speed), new Vector3d());
    }

}
