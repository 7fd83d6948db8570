/*
 * Runs an opt-in, server-side transit self-test for sub-level vehicles passing through portals,
 * armed only when an environment variable is present. The variable's value is parsed once, at
 * class load, into mode flags. After arming, a listener on every post-server-tick event hands
 * control to a phase state machine held entirely in static fields: the current phase, countdowns,
 * per-leg pass and ran flags, and the spawned fixtures such as the test sub-level, portals and
 * probe armor stands. Any exception escaping a tick tears the fixture down and parks the machine
 * in DONE.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.simulated.StaffPortals;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.joml.Vector2i;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;
import qouteall.imm_ptl.core.portal.custom_portal_gen.PortalGenInfo;
import qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import qouteall.imm_ptl.core.portal.nether_portal.NetherPortalEntity;

/**
 * Self-test of portal transit for sub-level vehicles, armed by the
 * CYNERA_TRANSIT_SELF_TEST environment variable.
 */
public final class SubLevelPortalTransitSelfTest {

    /**
     * Mutable per-rider bookkeeping for an armor stand used as a probe: a label, two tick
     * counters, a running drop value and the final pass flag, all package-default fields written
     * directly by the test code.
     */
    private static final class RiderProbe {
        ArmorStand stand;
        String name;
        int windowTicks;
        int groundedTicks;
        double maxDrop;
        boolean passed;
    }

    /**
     * Probe for an armor stand placed on one side of a portal: remembers its exact spawn
     * coordinates so later movement can be measured against them, and records whether it was
     * caught plus a text reason for reporting.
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

    // --- config switches ---

    private static final String ENV_FLAG = "CYNERA_TRANSIT_SELF_TEST";
    /** Flags parsed from the value of the environment variable, case-insensitively. */
    private static final boolean NETHER_ONLY;
    private static final boolean INTERACTION_ONLY;
    private static final boolean CROSS_DIM_HOLD;

    static {
        // A missing variable becomes an empty string, so every contains test below is false.
        String value = System.getenv(ENV_FLAG);
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so a value
        // such as "NETHER" always matches "nether".
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // Flags are plain substring matches, so one value can set several; for example
        // "Nether,Interaction" sets NETHER_ONLY and INTERACTION_ONLY but not CROSS_DIM_HOLD.
        CROSS_DIM_HOLD = lower.contains("crossdimhold");
        // CROSS_DIM_HOLD is assigned first because NETHER_ONLY depends on it: "crossdimhold" does
        // not contain "nether", yet it still forces NETHER_ONLY on.
        NETHER_ONLY = lower.contains("nether") || CROSS_DIM_HOLD;
        INTERACTION_ONLY = lower.contains("interaction");
    }

    private static boolean realNetherHolding = false;
    private static long firstPlayerSeenNanos = 0L;
    /**
     * Tick constants count server ticks; at the standard 20 ticks per second, 200 is about ten
     * seconds and 400 about twenty.
     */
    private static final int SETTLE_DELAY_TICKS = 200;
    private static final int PHASE_TIMEOUT_TICKS = 400;
    private static final int RIDER_PHASE_TIMEOUT_TICKS = 300;
    private static final int RIDER_SETTLE_TICKS = 10;

    /**
     * Distance constants here and below are in world units (blocks), the same units as the Vec3
     * and BlockPos values they are combined with.
     */
    private static final double SAME_DIM_DEST_SHIFT_X = 10.0;
    private static final double SAME_DIM_DEST_SHIFT_Y = -1.0;
    private static final double SAME_DIM_DEST_SHIFT_Z = 64.0;
    private static final double CROSS_DIM_DEST_Y = 180.0;
    private static final int RN_INNER_WIDTH = 5;
    private static final int RN_INNER_HEIGHT = 4;
    private static final int RN_FRAME_AHEAD = 12;
    private static final int RN_NETHER_Y = 170;
    private static final double RN_SINK_TOLERANCE = 1.5;
    private static final int RN_SETTLE_TICKS = 100;

    private static final int CHAIN_HULL_LENGTH = 11;
    private static final double CHAIN_PORTAL_A_Z = 16.5;
    private static final double CHAIN_A_DEST_SHIFT_Z = 30.0;
    private static final double CHAIN_GAP = 2.0;
    private static final double CHAIN_B_DEST_SHIFT_X = 24.0;
    private static final double CHAIN_B_DEST_Z = 64.5;
    private static final double CHAIN_FAST_SPEED = 24.0;
    private static final int CHAIN_FAST_TIMEOUT_TICKS = 300;
    private static final double CHAIN_NETHER_DEST_Y = 180.0;
    private static final double CHAIN_NETHER_B_SHIFT_X = 24.0;
    private static final double CHAIN_NETHER_B_DEST_SHIFT_Z = 48.0;
    private static final double CHAIN_NETHER_SPEED = 6.0;
    private static final int CHAIN_NETHER_TIMEOUT_TICKS = 800;
    private static final int CHAIN_NETHER_SETTLE_TICKS = 60;

    // --- state machine ---

    private enum Phase {
        /**
         * WAITING is the initial value of phase; DONE is the value forced after any unexpected
         * error.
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
     * Initial state: the machine starts in WAITING with the full settle countdown loaded.
     */
    private static Phase phase = Phase.WAITING;
    private static int settleCountdown = SETTLE_DELAY_TICKS;
    private static int phaseTicks = 0;
    private static int riderSettleTicks = 0;
    private static boolean sameDimPassed = false;
    private static boolean crossDimPassed = false;
    private static boolean ridersPassed = false;
    private static boolean relocationPassed = false;
    private static boolean chainPassed = false;
    private static boolean chainRidersPassed = false;
    private static boolean chainFastPassed = false;
    private static boolean chainNetherPassed = false;
    private static boolean chainNetherRan = false;
    private static boolean chainNetherTransferred = false;
    private static boolean chainNetherSawChainedSwap = false;
    private static boolean chainNetherSawCrossDimMirror = false;
    /**
     * Has no initializer, so it starts at 0.0 until assigned.
     */
    private static double chainNetherLowestY;
    private static int chainNetherSettleTicks = 0;
    private static Vec3 chainNetherAnchor = null;
    /**
     * Keyed by dimension so positions recorded in different levels are kept apart.
     */
    private static final Map<ResourceKey<Level>, List<BlockPos>> chainNetherPlacedBlocks = new HashMap<>();
    private static boolean realNetherPassed = false;
    private static boolean realNetherRan = false;
    private static boolean realNetherTransferred = false;
    private static double realNetherLowestY;
    private static int realNetherSettleTicks = 0;
    private static Vec3 realNetherSite = null;
    private static final Map<ResourceKey<Level>, List<BlockPos>> realNetherPlacedBlocks = new HashMap<>();
    private static final List<Portal> realNetherCluster = new ArrayList<>();
    private static boolean fakeSideBuildPassed = false;
    private static int realNetherBuildStep = 0;
    private static int realNetherBuildWait = 0;
    private static int realNetherBuildRetries = 0;
    private static int realNetherBuildTicks = 0;
    private static long realNetherBuildAuditId = 0;
    private static int realNetherAmbientBefore = -3;
    private static String realNetherPlaceFailures = "";
    private static final List<BlockPos> realNetherBuildTargets = new ArrayList<>();
    private static ServerSubLevel testSubLevel;
    private static Portal testPortal;
    private static Portal testPortalB;
    private static final List<Portal> extraFramePortals = new ArrayList<>();
    private static Vec3 siteOrigin;

    private static ServerSubLevel slotBlocker;
    private static boolean blockerIsWorldResident = false;
    /**
     * Two int fields declared together; both default to 0.
     */
    private static int blockedSlotX, blockedSlotZ;
    private static RiderProbe bowRider, sternRider;
    /**
     * Only the variable's presence matters, so even an empty value turns this on. Like the other
     * flags it is read once, at class load.
     */
    private static final boolean STERN_PROBE = System.getenv("CYNERA_STERN_PROBE") != null;
    private static int interactStep = 0;
    private static int interactWait = 0;
    private static boolean interactHolding = false;
    private static long interactActionId = 0;
    private static SubLevelInteractionSelfTestClient.Outcome interactOutcome;
    private static boolean interactTrueBreakPassed = false;
    private static boolean interactPlacePassed = false;
    private static boolean interactStealPassed = false;
    private static boolean interactGhostPassed = false;
    private static boolean interactAperturePassed = false;
    private static boolean interactTrueJumpPassed = false;
    private static boolean interactGhostJumpPassed = false;
    private static boolean interactionRan = false;
    private static ServerPlayer interactPlayer;
    private static Vec3 playerReturnPos;
    private static GameType playerPreviousGameType;
    private static ItemStack playerPreviousHand;
    private static BlockPos interactPlotA;
    private static BlockPos interactPlotBelowA;
    private static BlockPos interactPlotB;
    private static BlockPos interactPlotD;
    private static BlockPos interactPlotC;
    private static int anchorStep = 0;
    private static int anchorWait = 0;
    private static boolean anchorReloadPassed = false;
    private static boolean anchorLegRan = false;
    private static Vec3 anchorKeepBefore;
    private static ArmorStand anchorObserver;
    private static int interactBreakRetries = 0;
    private static int interactPlaceRetries = 0;
    private static int rideStep = 0;
    private static int rideWait = 0;
    private static boolean ridePassed = false;
    private static boolean rideLegRan = false;
    private static ServerPlayer ridePlayer;
    private static Vec3 rideReturnPos;
    private static Vec3 rideLastPos;
    private static double rideMaxTickDelta = 0.0;
    private static WrongSideProbe originLurker, destLurker;
    private static boolean wrongSideSpawned = false;
    private static boolean wrongSidePassed = false;
    private static boolean lshapeLegRan = false;
    private static boolean lshapePassed = false;
    private static boolean lshapeCrossed = false;
    private static int lshapeStraddleTicks = 0;
    private static int lshapePostTicks = 0;
    private static String lshapeFailWhy;
    private static BlockPos lshapeArmPlot;
    private static BlockPos lshapeBowPlot;
    private static int lshapeSettleTicks = 0;
    private static boolean blockerBitStaged = false;
    private static int breakoffStep = 0;
    private static int breakoffTicks = 0;
    private static int breakoffStableTicks = 0;
    private static boolean breakoffPassed = false;
    private static boolean breakoffLegRan = false;
    private static Set<UUID> breakoffNetherBefore, breakoffOverworldBefore;
    private static BlockPos breakoffConnectorPlot, breakoffFarPlot;
    private static Vector3d breakoffHeldPivot;
    /**
     * Indices 0 to 4 into the three five-element slowpass arrays below; each array slot holds the
     * entry for the sub-step with that index.
     */
    private static final int SP_BACKSIDE = 0, SP_COMMIT = 1, SP_DRIVEN = 2, SP_ANCHORS = 3, SP_OVERPASS = 4;
    private static int slowpassStep = 0;
    private static int slowpassTicks = 0;
    private static int slowpassStableTicks = 0;
    private static int slowpassMark = 0;
    private static boolean slowpassLegRan = false;
    private static boolean slowpassScaledRan = false;
    /**
     * Length 5 matches the five SP_ indices, so SP_OVERPASS (4) is the last valid slot.
     */
    private static final boolean[] slowpassRun = new boolean[5];
    private static final boolean[] slowpassPlain = new boolean[5];
    private static final boolean[] slowpassScaledResults = new boolean[5];
    private static double slowpassScale = 1.0;
    private static double slowpassPlaneZ;
    private static BlockPos slowpassKeptPlot, slowpassThroughPlot, slowpassBase;
    private static Portal slowpassReversePortal;
    private static final double SP_OVERPASS_HOIST = 8.0;
    private static boolean slowpassHoisted = false;
    private static boolean slowpassRecentred = false;
    /**
     * Fully qualified, but it is the same type as the imported Vec3.
     */
    private static net.minecraft.world.phys.Vec3 slowpassPortalCentre;

    /**
     * Never instantiated; every member is static.
     */
    private SubLevelPortalTransitSelfTest() {}

    /** Hooks the self-test into the server tick only when the environment variable is set. */
    public static void registerIfRequested() {
        // Only presence is checked here, so an empty value still arms the test, with all mode
        // flags false.
        if (System.getenv(ENV_FLAG) == null) {
            return;
        }
        // Each call adds another listener. It should be called once, or tick would run more than
        // once per server tick against the same shared static state.
        NeoForge.EVENT_BUS.addListener(SubLevelPortalTransitSelfTest::onServerTick);
        // Logged at warn level so that an armed test, which spawns a vehicle and portals in the
        // live world, is easy to spot.
        ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST armed ({} is set) - a test vehicle and portals will be created near the first player.",
                ENV_FLAG);
    }

    /**
     * Subscribes to the Post variant, so each step runs after the server has finished that tick's
     * own work.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Only Exception is caught. Errors such as OutOfMemoryError still propagate to the event
        // bus.
        try {
            tick(server);
        } catch (Exception e) {
            // Any failure tears the fixture down and stops the state machine for good.
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: unexpected error - aborting.",
                    e);
            // Removes the spawned fixtures before the phase is forced, so nothing is left in the
            // world once the machine stops.
            cleanup();
            // Setting DONE here also overrides whatever phase was current when the exception
            // occurred.
            phase = Phase.DONE;
        }
    }

    /*
     * Runs a staged, tick-by-tick self-test that drives assembled Sable sub-levels (test vehicles)
     * through Immersive Portals portals and logs a PASS or FAIL line for each leg. All state lives in
     * static fields, and the Phase enum acts as a single state machine that tick advances on each
     * call. WAITING waits for a player and 20 s of real time, then fixes siteOrigin and hands over to
     * a leg starter. Each later phase reads the vehicle's pose, records a verdict and calls the next
     * start method, which clears the previous leg and restages. The phase is set only after staging
     * succeeds. Tick-count timeouts make every leg move on even when it fails.
     */
    /**
     * Holds no instances: the run, its rig entities and its verdict flags are all static, so only one
     * self-test run can be in progress at a time.
     */

    // -------------------------------------------------------------------------
    // Phase driver
    // -------------------------------------------------------------------------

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
                        siteOrigin.add(SAME_DIM_DEST_SHIFT_X, SAME_DIM_DEST_SHIFT_Y, SAME_DIM_DEST_SHIFT_Z));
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
                if (pos.z > siteOrigin.z + SAME_DIM_DEST_SHIFT_Z - 12.0) {
                    sameDimPassed = true;
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: same-dimension PASS - vehicle arrived at ({}, {}, {}); " +
                            "waiting for the riders to cross by themselves.",
                            format(pos.x), format(pos.y), format(pos.z));
                    phase = Phase.SAME_DIM_RIDERS;
                    phaseTicks = 0;
                    riderSettleTicks = 0;
                } else if (++phaseTicks > PHASE_TIMEOUT_TICKS) {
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
                if (bothAcross && ++riderSettleTicks >= RIDER_SETTLE_TICKS) {
                    evaluateRiders();
                    startChainLeg(overworld);
                    break;
                }
                // On timeout the riders are still evaluated so their state is logged, and the run
                // continues to the chain leg.
                if (++phaseTicks > RIDER_PHASE_TIMEOUT_TICKS) {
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
                if (chainPassed && bothAcross && ++riderSettleTicks >= RIDER_SETTLE_TICKS) {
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
                holdChainCruise(CHAIN_FAST_SPEED);
                var pos = testSubLevel.logicalPose().position();
                // No pass guard is needed: the first arrival ends the phase at once.
                if (chainArrived(pos)) {
                    chainFastPassed = true;
                    ImmersivePortalsSablePatch.LOGGER.info(
                            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] " +
                            "TRANSIT SELF-TEST: fast double-portal chain PASS - both frames crossed " +
                            "at {} blocks/s (the gap spans less than the old blanket cooldown), vehicle " +
                            "at ({}, {}, {}).", format(CHAIN_FAST_SPEED), format(pos.x), format(pos.y), format(pos.z));
                    // The next leg is the Nether chain either way, so a fast-chain failure does
                    // not stop the run.
                    startChainNetherLeg(server, overworld);
                    break;
                }
                if (++phaseTicks > CHAIN_FAST_TIMEOUT_TICKS) {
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
                            format(siteOrigin.x + 11.5), format(CROSS_DIM_DEST_Y), format(siteOrigin.z),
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
                if (phaseTicks > PHASE_TIMEOUT_TICKS) {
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
                } else if (++phaseTicks > PHASE_TIMEOUT_TICKS) {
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
                "vehicle spans three regions mid-crossing).", CHAIN_HULL_LENGTH, format(CHAIN_GAP));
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
                format(CHAIN_FAST_SPEED));
        // No riders at 24 blocks/s; CHAIN_FAST judges only the vehicle's double crossing.
        stageChainRig(overworld, false, CHAIN_FAST_SPEED);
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
                for (int dz = 0; dz < CHAIN_HULL_LENGTH; dz++) {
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
                base.getX() + 2, base.getY() + 1, base.getZ() + CHAIN_HULL_LENGTH - 1);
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
                new Vec3(siteOrigin.x + 1.5, siteOrigin.y, siteOrigin.z + CHAIN_PORTAL_A_Z),
                new Vec3(siteOrigin.x + 1.5, siteOrigin.y, siteOrigin.z + CHAIN_PORTAL_A_Z + CHAIN_A_DEST_SHIFT_Z));
        testPortalB = spawnChainFrame(level,
                new Vec3(siteOrigin.x + 1.5, siteOrigin.y, siteOrigin.z + CHAIN_PORTAL_A_Z + CHAIN_A_DEST_SHIFT_Z + CHAIN_GAP),
                new Vec3(siteOrigin.x + 1.5 + CHAIN_B_DEST_SHIFT_X, siteOrigin.y, siteOrigin.z + CHAIN_B_DEST_Z));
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
            bowRider = spawnRider(level, "chain-bow", siteOrigin.z + CHAIN_HULL_LENGTH - 0.5);
            sternRider = spawnRider(level, "chain-stern", siteOrigin.z + 1.5);
        }

        // A one-time kick of 2 upward plus speed along +Z with no spin. The phases then call
        // holdChainCruise every tick with that same speed.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        container.physicsSystem().getPhysicsHandle(testSubLevel)
                .addLinearAndAngularVelocity(new Vector3d(0.0, 2.0, speed), new Vector3d());
    }

    /*
     * Runs one leg of a server-side transit self-test that carries a small plank hull through a chain
     * of portal frames, the first leading from the overworld into the Nether and the second deeper
     * into the Nether. startChainNetherLeg resets the leg's flags and stages the rig through
     * stageChainNetherRig: floors, an arrival pad, the assembled hull and both frames. It then sets
     * phase to CHAIN_NETHER. Each tickChainNether call pushes the hull forward, records what it
     * observes and finally logs a verdict. Every outcome ends in the same teardown and then
     * chainNetherExit, which picks the next leg. Progress is held in static fields, and the
     * placed-blocks map records each block the rig set, per dimension, so it can be reverted.
     */

    /**
     * Spawns a 10-wide, 16-tall frame whose width axis is -x and height axis +y, so its plane
     * stands across z and a hull moving along +z crosses it; the destination stays in the same
     * dimension, and a failed entity creation throws.
     */
    private static Portal spawnChainFrame(ServerLevel level, Vec3 originPos, Vec3 destPos) {
        Portal portal = qouteall.imm_ptl.core.portal.Portal.ENTITY_TYPE.create(level);
        if (portal == null) {
            throw new IllegalStateException("could not create a portal entity");
        }
        portal.setOriginPos(originPos);
        portal.setDestinationDimension(level.dimension());
        portal.setDestination(destPos);
        portal.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 10.0, 16.0);
        level.addFreshEntity(portal);
        // Completes the frame into its bi-way, bi-faced set; the removal callback is ignored, and
        // each created companion is appended to extraFramePortals.
        PortalManipulation.completeBiWayBiFacedPortal(portal, removedNote -> {
        }, extraFramePortals::add, qouteall.imm_ptl.core.portal.Portal.ENTITY_TYPE);
        return portal;
    }

    /**
     * Tests both axes against fixed offsets: with siteOrigin (100, 64, 200) a position counts as
     * arrived only when x > 115 and z > 259.5.
     */
    private static boolean chainArrived(Vector3d pos) {
        return pos.x > siteOrigin.x + CHAIN_B_DEST_SHIFT_X - 9.0 && pos.z > siteOrigin.z + CHAIN_B_DEST_Z - 5.0;
    }

    // Chain leg through the Nether: frame A leads from the overworld into the Nether, frame B sits
    // just past its arrival point. Every failure path goes through chainNetherFail.
    private static void startChainNetherLeg(MinecraftServer server, ServerLevel overworld) {
        // The re-entry guard: a leg that has already run skips straight to the next leg.
        if (chainNetherRan) {
            chainNetherExit(server, overworld);
            return;
        }
        chainNetherRan = true;
        // Clears state left by the previous leg before any blocks or frames are placed for this
        // one.
        cleanup();
        ServerLevel nether = server.getLevel(Level.NETHER);
        // With no Nether the leg is skipped; chainNetherPassed keeps whatever value it already
        // had.
        if (nether == null) {
            ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension chain leg skipped (no Nether on this server)."
            );
            chainNetherExit(server, overworld);
            return;
        }
        // Per-run observation state is reset only here, after both guards, so a skipped leg leaves
        // it untouched.
        chainNetherPassed = false;
        chainNetherTransferred = false;
        chainNetherSawChainedSwap = false;
        chainNetherSawCrossDimMirror = false;
        chainNetherLowestY = Double.MAX_VALUE;
        chainNetherSettleTicks = 0;
        ImmersivePortalsSablePatch.LOGGER.info(
            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting cross-dimension chain leg (frame A to the Nether, frame B {} blocks past its arrival - the vehicle spans three regions in two dimensions).",
            format(CHAIN_GAP)
        );
        // Any exception while staging goes to chainNetherFail, which also reverts the blocks
        // already recorded before the throw.
        try {
            stageChainNetherRig(overworld, nether);
        } catch (Exception e) {
            ImmersivePortalsSablePatch.LOGGER.error(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension chain rig staging threw.",
                e
            );
            chainNetherFail(server, overworld, "could not stage the rig: " + e);
            return;
        }
        // assembleBlocks can return null, and staging then returns early without spawning frames.
        if (testSubLevel == null) {
            chainNetherFail(server, overworld, "could not assemble the test vehicle");
            return;
        }
        // The phase switches only after the rig is fully staged, so tickChainNether never runs
        // against a partial rig.
        phase = Phase.CHAIN_NETHER;
        phaseTicks = 0;
    }

    private static void stageChainNetherRig(ServerLevel overworld, ServerLevel nether) {
        BlockPos base = BlockPos.containing(siteOrigin);
        java.util.List<BlockPos> owPlaced = chainNetherPlaced(overworld.dimension());
        java.util.List<BlockPos> nPlaced = chainNetherPlaced(Level.NETHER);
        // Stone floor under the vehicle in the overworld, up to frame A's plane.
        int floorY = base.getY() - 1;
        // Frame A's origin sits at base z + 16.5, so the floor running to base z + 16 reaches
        // under its plane; x from base - 1 to base + 3 gives the 3-wide hull one block of margin
        // on each side.
        int planeZ = base.getZ() + 16;
        for (int x = base.getX() - 1; x <= base.getX() + 3; x++) {
            for (int z = base.getZ() - 2; z <= planeZ; z++) {
                BlockPos pos = new BlockPos(x, floorY, z);
                overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                owPlaced.add(pos);
            }
        }
        // Divides the site position by 8 to find the Nether spot, at a fixed height of 180: with
        // siteOrigin x 100 and z 200 the anchor is (13.5, 180, 25.5).
        Vec3 anchor = new Vec3(
            Math.floor(siteOrigin.x / 8.0) + 1.5,
            CHAIN_NETHER_DEST_Y,
            Math.floor(siteOrigin.z / 8.0) + 0.5
        );
        // Shift the anchor along +x until the Nether work area is free of portal works.
        for (int attempt = 0; attempt < 6; attempt++) {
            // The box spans x from -8 to +36 and z from -10 to +72 around the anchor, which covers
            // the pad at +24 x and +48 to +66 z.
            AABB works = new AABB(
                anchor.x() - 8.0,
                anchor.y() - 10.0,
                anchor.z() - 10.0,
                anchor.x() + CHAIN_NETHER_B_SHIFT_X + 12.0,
                anchor.y() + 10.0,
                anchor.z() + CHAIN_NETHER_B_DEST_SHIFT_Z + 24.0
            );
            if (SubLevelPortalTransitLab.boxFreeOfPortalWorks(nether, works)) {
                break;
            }
            anchor = anchor.add(16.0, 0.0, 0.0);
        }
        chainNetherAnchor = anchor;
        // A 7-wide strip, two blocks deep in z, lies under frame A's arrival point and stops just
        // short of frame B at anchor z + 2.
        int nFloorY = (int) anchor.y() - 1;
        int nBaseX = (int) Math.floor(anchor.x());
        int nBaseZ = (int) Math.floor(anchor.z());
        for (int x = nBaseX - 3; x <= nBaseX + 3; x++) {
            for (int z = nBaseZ; z <= nBaseZ + 2 - 1; z++) {
                BlockPos pos = new BlockPos(x, nFloorY, z);
                nether.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
                nPlaced.add(pos);
            }
        }
        // Arrival pad past frame B's destination, closed off by a low wall at its far end.
        int padX = nBaseX + 24;
        int padZ = nBaseZ + 48;
        for (int x = padX - 4; x <= padX + 4; x++) {
            for (int z = padZ - 3; z <= padZ + 18; z++) {
                BlockPos pos = new BlockPos(x, nFloorY, z);
                nether.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
                nPlaced.add(pos);
            }
            for (int y = (int) anchor.y(); y <= (int) anchor.y() + 2; y++) {
                BlockPos pos = new BlockPos(x, y, padZ + 18);
                nether.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
                nPlaced.add(pos);
            }
        }
        // The hull is 3 × 2 × 11 planks, 66 blocks in all; the bounds are inclusive, so their
        // maximum corner is base + (2, 1, 10).
        List<BlockPos> blocks = new ArrayList<>();
        for (int dx = 0; dx < 3; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                for (int dz = 0; dz < CHAIN_HULL_LENGTH; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    overworld.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    blocks.add(pos);
                }
            }
        }
        // These plank positions are not added to the placed-blocks lists, so chainNetherCleanupRig
        // does not touch them.
        BoundingBox3i bounds =
                new BoundingBox3i(
                        base.getX(), base.getY(), base.getZ(), base.getX() + 3 - 1, base.getY() + 2 - 1, base.getZ() + CHAIN_HULL_LENGTH - 1
                );
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(overworld, base, blocks, bounds);
        if (testSubLevel == null) {
            return;
        }
        // Cleared before the frames are spawned so the logged entity count covers this rig only.
        extraFramePortals.clear();
        // Frame A is centred on the hull's width (base x + 1.5); the hull's front face at base z +
        // 11 starts 5.5 blocks before the frame's plane.
        testPortal =
            spawnChainNetherFrame(
                overworld,
                new Vec3(base.getX() + 1.5, base.getY(), base.getZ() + CHAIN_PORTAL_A_Z),
                Level.NETHER,
                anchor
            );
        // Frame B stands 2 blocks past frame A's arrival point, so the 11-long hull's bow reaches
        // it while its stern is still in the overworld.
        testPortalB =
            spawnChainNetherFrame(
                nether,
                new Vec3(anchor.x(), anchor.y(), anchor.z() + CHAIN_GAP),
                Level.NETHER,
                new Vec3(anchor.x() + CHAIN_NETHER_B_SHIFT_X, anchor.y(), anchor.z() + CHAIN_NETHER_B_DEST_SHIFT_Z)
            );
        ImmersivePortalsSablePatch.LOGGER.info(
            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension chain rig staged - nether anchor ({}, {}, {}), {} portal entities across both frames (expect 8).",
            format(anchor.x()),
            format(anchor.y()),
            format(anchor.z()),
            2 + extraFramePortals.size()
        );
        // Gives the hull its starting speed of 6 along +z; the tick loop then holds that speed.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(overworld);
        container
            .physicsSystem()
            .getPhysicsHandle(testSubLevel)
            .addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, CHAIN_NETHER_SPEED), new Vector3d());
    }

    /**
     * Works like spawnChainFrame, but the caller chooses the destination dimension, which lets
     * frame A lead into the Nether.
     */
    private static Portal spawnChainNetherFrame(ServerLevel level, Vec3 originPos, net.minecraft.resources.ResourceKey<Level> destDim, Vec3 destPos) {
        Portal portal = qouteall.imm_ptl.core.portal.Portal.ENTITY_TYPE.create(level);
        if (portal == null) {
            throw new IllegalStateException("could not create a portal entity");
        }
        portal.setOriginPos(originPos);
        portal.setDestinationDimension(destDim);
        portal.setDestination(destPos);
        portal.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 10.0, 16.0);
        level.addFreshEntity(portal);
        PortalManipulation.completeBiWayBiFacedPortal(portal, removedNote -> {
        }, extraFramePortals::add, qouteall.imm_ptl.core.portal.Portal.ENTITY_TYPE);
        return portal;
    }

    // Keeps the hull moving +z at a fixed speed, leaving its vertical velocity alone and cancelling any spin.
    private static void holdChainNetherCruise(ServerSubLevel hull) {
        // Does nothing if the level's container is not the server kind or the hull has no physics
        // body.
        if (SubLevelContainer.getContainer(hull.getLevel()) instanceof ServerSubLevelContainer container) {
            RigidBodyHandle body = container.physicsSystem().getPhysicsHandle(hull);
            if (body == null) {
                return;
            }
            Vector3d linear = body.getLinearVelocity(new Vector3d());
            Vector3d angular = body.getAngularVelocity(new Vector3d());
            // Adds target minus current velocity, so the result is exactly (0, vy, 6): for
            // example, (0.3, -1, 4) receives (-0.3, 0, 2). Negating the angular velocity cancels
            // any spin.
            body.addLinearAndAngularVelocity(new Vector3d(0.0, linear.y, CHAIN_NETHER_SPEED).sub(linear), angular.negate());
        }
    }

    /**
     * Requests the chunks that hold the anchor, the pad's centre and the pad's wall; >> 4 turns a
     * block coordinate into a chunk coordinate, so x 37 maps to chunk 2.
     */
    private static void keepChainNetherChunksWarm(ServerLevel nether) {
        if (chainNetherAnchor == null) {
            return;
        }
        int nBaseX = (int) Math.floor(chainNetherAnchor.x());
        int nBaseZ = (int) Math.floor(chainNetherAnchor.z());
        int padX = nBaseX + 24;
        int padZ = nBaseZ + 48;
        nether.getChunk(nBaseX >> 4, nBaseZ >> 4);
        nether.getChunk(padX >> 4, padZ >> 4);
        nether.getChunk(padX >> 4, padZ + 18 >> 4);
    }

    private static void tickChainNether(MinecraftServer server, ServerLevel overworld) {
        ServerLevel nether = server.getLevel(Level.NETHER);
        // If the Nether or the anchor is missing partway through the leg, the leg fails at once
        // instead of waiting for the timeout.
        ServerSubLevelContainer netherContainer = nether == null ? null : SubLevelContainer.getContainer(nether);
        if (netherContainer == null || chainNetherAnchor == null) {
            chainNetherFail(server, overworld, "nether container or anchor missing mid-leg");
            return;
        }
        // Checked before the increment, so the very first tick (phaseTicks 0) already loads the
        // chunks, and they are loaded again every 20 ticks.
        if (phaseTicks % 20 == 0) {
            keepChainNetherChunksWarm(nether);
        }
        // The timeout message tells apart a hull that never left the overworld from one that
        // crossed but never finished.
        if (++phaseTicks > CHAIN_NETHER_TIMEOUT_TICKS) {
            chainNetherFail(
                server,
                overworld,
                "timed out ("
                    + (chainNetherTransferred ? "second crossing or settle never finished" : "never transferred to the Nether")
                    + "; chained swap seen: "
                    + chainNetherSawChainedSwap
                    + ", cross-dim mirror seen: "
                    + chainNetherSawCrossDimMirror
                    + ")"
            );
            return;
        }
        // The transferred hull is found in the Nether container under the same unique id as the
        // overworld hull.
        ServerSubLevel transferred = testSubLevel == null
            ? null
            : (ServerSubLevel) netherContainer.getSubLevel(testSubLevel.getUniqueId());
        double originFloorTop = BlockPos.containing(siteOrigin).getY();
        double netherFloorTop = Math.floor(chainNetherAnchor.y());
        // Pre-transfer branch: the hull is not in the Nether and has never been seen there.
        if (transferred == null && !chainNetherTransferred) {
            if (testSubLevel == null) {
                chainNetherFail(server, overworld, "the test vehicle was never assembled");
                return;
            }
            // A removed hull that is not yet in the Nether is left alone for this tick; only the
            // timeout can fail this state.
            if (testSubLevel.isRemoved()) {
                return;
            }
            holdChainNetherCruise(testSubLevel);
            // Each debug probe can set its flag only once, so one sighting on either side of the
            // crossing is enough.
            if (!chainNetherSawChainedSwap && SubLevelPhysicsCut.debugChainedRegionCount(testSubLevel.getUniqueId()) > 0) {
                chainNetherSawChainedSwap = true;
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: chained doorway-swap region engaged while the hull still lives in the overworld."
                );
            }
            if (!chainNetherSawCrossDimMirror && SubLevelGhostBodies.debugMirrorCount(testSubLevel.getUniqueId(), Level.NETHER) > 0) {
                chainNetherSawCrossDimMirror = true;
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension mirror body stood in the Nether while the hull still lives in the overworld."
                );
            }
            double minY = minHullCornerY(testSubLevel);
            chainNetherLowestY = Math.min(chainNetherLowestY, minY);
            // Allows 1.5 blocks of sag below the overworld floor top: with a floor top of 64, the
            // leg fails once the lowest corner goes below 62.5.
            if (minY < originFloorTop - 1.5) {
                chainNetherFail(
                    server,
                    overworld,
                    "hull sank pre-transfer (min corner y "
                        + format(minY)
                        + ", floor top "
                        + format(originFloorTop)
                        + ") - the bow past frame B was not supported by the chained image"
                );
                return;
            }
            if (phaseTicks % 60 == 0) {
                Vector3d pos = testSubLevel.logicalPose().position();
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension chain tick {} - overworld pose ({}, {}, {}), min corner y {}.",
                    phaseTicks,
                    format(pos.x),
                    format(pos.y),
                    format(pos.z),
                    format(minY)
                );
            }
        } else {
            // Once the transfer has latched, losing the hull from the Nether container is a
            // failure rather than a return to the pre-transfer branch.
            if (transferred == null) {
                chainNetherFail(server, overworld, "the transferred vehicle disappeared from the nether container");
                return;
            }
            chainNetherTransferred = true;
            Vector3d pos = transferred.logicalPose().position();
            double minY = minHullCornerY(transferred);
            chainNetherLowestY = Math.min(chainNetherLowestY, minY);
            // Allows up to 4 blocks of drop on the Nether side: with anchor y 180, the leg fails
            // once the lowest corner goes below 176.
            if (minY < netherFloorTop - 4.0) {
                chainNetherFail(
                    server,
                    overworld,
                    "hull dropped to min corner y "
                        + format(minY)
                        + " (nether floor top "
                        + format(netherFloorTop)
                        + ") mid-chain - a region's image support is missing"
                );
                return;
            }
            if (!chainNetherSawChainedSwap && SubLevelPhysicsCut.debugChainedRegionCount(transferred.getUniqueId()) > 0) {
                chainNetherSawChainedSwap = true;
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: chained doorway-swap region engaged on the nether side."
                );
            }
            // Frame B moves the hull from about anchor x to anchor x + 24, so crossing anchor x +
            // 15 marks the second crossing.
            boolean pastB = pos.x > chainNetherAnchor.x() + CHAIN_NETHER_B_SHIFT_X - 9.0;
            if (!pastB) {
                // Cruise is held only before frame B; after that the hull coasts toward the pad
                // wall and settles.
                holdChainNetherCruise(transferred);
                return;
            }
            if (++chainNetherSettleTicks < CHAIN_NETHER_SETTLE_TICKS) {
                return;
            }
            // Resting means the lowest corner lies strictly between 1.5 below and 3 above the pad
            // floor top: 178.5 to 183 when that top is 180.
            boolean resting = minY > netherFloorTop - 1.5 && minY < netherFloorTop + 3.0;
            // Arrival needs x within 8 of frame B's destination and z past destination z - 8.
            boolean atDestination = Math.abs(pos.x - (chainNetherAnchor.x() + CHAIN_NETHER_B_SHIFT_X)) < 8.0 && pos.z > chainNetherAnchor.z() + CHAIN_NETHER_B_DEST_SHIFT_Z - 8.0;
            chainNetherPassed = resting && atDestination && chainNetherSawChainedSwap && chainNetherSawCrossDimMirror;
            // When the check fails, the reported reason follows a fixed order: position first,
            // then resting, then the swap probe, then the mirror probe.
            String verdict = chainNetherPassed
                ? "PASS"
                : !atDestination
                    ? "FAIL (wrong arrival position)"
                    : !resting ? "FAIL (not resting on the arrival pad)" : !chainNetherSawChainedSwap ? "FAIL (no chained swap region ever engaged)" : "FAIL (no cross-dimension mirror body ever stood in the Nether)";
            if (chainNetherPassed) {
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension chain {} - vehicle at ({}, {}, {}), min corner y {} (pad floor top {}), lowest during crossing {}, chained swap seen {}, cross-dim mirror seen {}.",
                    verdict,
                    format(pos.x),
                    format(pos.y),
                    format(pos.z),
                    format(minY),
                    format(netherFloorTop),
                    format(chainNetherLowestY),
                    chainNetherSawChainedSwap,
                    chainNetherSawCrossDimMirror
                );
            } else {
                ImmersivePortalsSablePatch.LOGGER.error(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension chain {} - vehicle at ({}, {}, {}), min corner y {} (pad floor top {}), lowest during crossing {}, chained swap seen {}, cross-dim mirror seen {}.",
                    verdict,
                    format(pos.x),
                    format(pos.y),
                    format(pos.z),
                    format(minY),
                    format(netherFloorTop),
                    format(chainNetherLowestY),
                    chainNetherSawChainedSwap,
                    chainNetherSawCrossDimMirror
                );
            }
            // The same teardown runs for PASS and FAIL: remove the Nether hull, revert the rig
            // blocks, run cleanup, then move to the next leg.
            netherContainer.removeSubLevel(transferred, SubLevelRemovalReason.REMOVED);
            chainNetherCleanupRig(server);
            cleanup();
            chainNetherExit(server, overworld);
        }
    }

    private static void chainNetherFail(MinecraftServer server, ServerLevel overworld, String why) {
        ImmersivePortalsSablePatch.LOGGER.error(
            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension chain FAIL - {}.",
            why
        );
        chainNetherPassed = false;
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Removes the Nether copy of the hull only if it exists and is not already removed, so
        // this works whether or not the transfer happened.
        if (nether != null
            && testSubLevel != null
            && SubLevelContainer.getContainer(nether) instanceof ServerSubLevelContainer nc
            && nc.getSubLevel(testSubLevel.getUniqueId()) instanceof ServerSubLevel t
            && !t.isRemoved()) {
            nc.removeSubLevel(t, SubLevelRemovalReason.REMOVED);
        }
        chainNetherCleanupRig(server);
        cleanup();
        chainNetherExit(server, overworld);
    }

    private static void chainNetherExit(MinecraftServer server, ServerLevel overworld) {
        if (NETHER_ONLY) {
            advanceToCrossDim(server, overworld);
        } else {
            startLShapeLeg(server, overworld);
        }
    }

    /**
     * Creates each dimension's list the first time it is requested, so staging can record
     * positions without checking for a missing list.
     */
    private static java.util.List<BlockPos> chainNetherPlaced(net.minecraft.resources.ResourceKey<Level> dimension) {
        return chainNetherPlacedBlocks.computeIfAbsent(dimension, k -> new ArrayList<>());
    }

    private static void chainNetherCleanupRig(MinecraftServer server) {
        for (java.util.Map.Entry<net.minecraft.resources.ResourceKey<Level>, java.util.List<BlockPos>> entry : chainNetherPlacedBlocks.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            // Dimensions that are not loaded are skipped, and their recorded positions are then
            // discarded by the clear below.
            if (level == null) {
                continue;
            }
            for (BlockPos pos : entry.getValue()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // Clearing the map means a later teardown does not set these positions to air again.
        chainNetherPlacedBlocks.clear();
    }

    /**
     * Unlike holdChainNetherCruise, this also sets vertical velocity to zero, giving (0, 0,
     * zSpeed), and it always acts on testSubLevel.
     */
    private static void holdChainCruise(double zSpeed) {
        if (SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container) {
            RigidBodyHandle body = container.physicsSystem().getPhysicsHandle(testSubLevel);
            Vector3d linear = body.getLinearVelocity(new Vector3d());
            Vector3d angular = body.getAngularVelocity(new Vector3d());
            body.addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, zSpeed).sub(linear), angular.negate());
        }
    }

    /**
     * Zone 2 uses the same x threshold as chainArrived (siteOrigin x + 15); otherwise z below
     * siteOrigin z + 32 is zone 0 and anything beyond is zone 1.
     */
    private static int chainZone(double x, double z) {
        if (x > siteOrigin.x + 15.0) {
            return 2;
        }
        return z < siteOrigin.z + 32.0 ? 0 : 1;
    }

    /*
     * Runs a server-side self-test of sub-level vehicles crossing an Immersive Portals portal, as a
     * sequence of legs tracked by the static `phase` field. Each leg's start method builds a plank
     * vehicle, assembles it into a sub-level, places a bi-way bi-faced portal in its path and pushes
     * it forward. A per-tick method then polls the vehicle's pose against the portal plane and records
     * the first failure reason. A finish method logs the verdict and starts the next leg, so the
     * L-shape leg always hands off to the interaction leg. All state lives in static fields that each
     * start method resets, so only one leg runs at a time.
     */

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
    /**
     * Holds only static state, shared by all legs, so the fields of one leg are meaningful only while
     * that leg runs.
     */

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
        var origin = interactionOrigin();
        anchorObserver = new ArmorStand(overworld, origin.x + 1.5, origin.y + 2.0, origin.z + 3.5);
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

    /*
     * Runs a server-side self-test that builds a small plank vehicle, pushes it toward an Immersive
     * Portals portal, and logs a PASS or FAIL verdict for each leg through the mod logger. All state
     * sits in static fields that persist across ticks: the current Phase and its tick counter, the
     * vehicle and portal, the armor-stand probes, and a player whose mode, held item and position are
     * borrowed and later restored. A leg ticker such as tickRide moves through a small step counter
     * once per server tick. Each leg ends in advanceToCrossDim, which either detours into the
     * chain-nether leg or cleans up and stages the Nether transit. startLeg builds the vehicle and
     * portal for a leg, and startRelocationLeg also blocks the Nether destination slot.
     */

    /**
     * Called once per server tick during the ride leg as a three-step machine. Step 0 holds the
     * vehicle and seats the player, step 1 cruises and samples displacement until the vehicle is
     * past the portal, and step 2 settles for 60 ticks and then gives the verdict. Each guard ends
     * the leg through failRideLeg, which still advances to the next leg.
     */
    private static void tickRide(MinecraftServer server, ServerLevel overworld) {
        if (testSubLevel == null || testSubLevel.isRemoved()) {
            failRideLeg(server, overworld, "the test vehicle disappeared");
            return;
        }
        if (ridePlayer == null || ridePlayer.hasDisconnected()) {
            failRideLeg(server, overworld, "the riding player left");
            return;
        }
        // One 800-tick budget covers all three steps; the counter is incremented before the
        // comparison, so the 801st call fails.
        if (++phaseTicks > 800) {
            Vector3d pose = testSubLevel.logicalPose().position();
            failRideLeg(server, overworld, "vehicle never arrived (pose at " + format(pose.x) + ", " + format(pose.y) + ", " + format(pose.z) + ")");
            return;
        }
        switch (rideStep) {
            case 0 -> {
                // Hold the vehicle still, seat the player once, then start cruising.
                holdInteractionStill();
                // Seating happens only on the tick when rideWait reads 20, and only if the player
                // is still less than one block above the ride origin; a player already that high
                // is left where they are.
                if (rideWait == 20 && ridePlayer.getY() < rideOrigin().y + 1.0) {
                    seatRidePlayer(overworld);
                }
                // The counter is decremented before the test, so a countdown starting at N moves
                // on during the Nth call.
                if (--rideWait > 0) {
                    return;
                }
                rideStep = 1;
                // Seeding the last position here makes the first step-1 sample measure one real
                // tick of movement.
                rideLastPos = ridePlayer.position();
            }
            case 1 -> {
                holdChainCruise(8.0);
                sampleRideDelta();
                Vector3d pose = testSubLevel.logicalPose().position();
                // The vehicle counts as past the portal once its pose z goes beyond the ride
                // origin z plus 52 (64 minus 12); for example, with an origin z of 100, cruising
                // continues until pose z passes 152.
                if (pose.z <= rideOrigin().z + 64.0 - 12.0) {
                    return;
                }
                // Past the portal: let the vehicle settle before the verdict.
                rideStep = 2;
                rideWait = 60;
            }
            case 2 -> {
                holdInteractionStill();
                sampleRideDelta();
                if (--rideWait > 0) {
                    return;
                }
                BoundingBox3dc box = testSubLevel.boundingBox();
                // The deck test inflates the vehicle's world bounding box by 8 blocks on every
                // side, so a player within 8 blocks of the hull still passes. The player must also
                // still be in the overworld.
                AABB plate = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()).inflate(8.0);
                boolean onDeck = ridePlayer.serverLevel() == overworld && plate.contains(ridePlayer.position());
                ridePassed = onDeck;
                String mid = "max single-tick displacement " + format(rideMaxTickDelta) + " blocks" + (rideMaxTickDelta > 100.0 ? " (LAUNCH SUSPECT)" : "") + ", player at " + formatVec(ridePlayer.position()) + ", deck at " + format(box.minX()) + ".." + format(box.maxX()) + " x " + format(box.minZ()) + ".." + format(box.maxZ());
                if (onDeck) {
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: ride leg PASS - the player rode the deck through ({}).", mid);
                } else {
                    ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: ride leg FAIL - the player is not on the arrived deck ({}).", mid);
                }
                // The player is sent back before advancing, so whichever leg comes next starts
                // with the player at the saved spot.
                restoreRidePlayer();
                advanceToCrossDim(server, overworld);
            }
        }
    }

    /**
     * Records the riding player's largest single-tick displacement.
     */
    private static void sampleRideDelta() {
        Vec3 now = ridePlayer.position();
        // When rideLastPos is null, the first call only records the position.
        if (rideLastPos != null) {
            rideMaxTickDelta = Math.max(rideMaxTickDelta, now.distanceTo(rideLastPos));
        }
        rideLastPos = now;
    }

    /**
     * Follows the same exit path as a finished ride: it clears ridePassed, returns the player,
     * then advances to the next leg.
     */
    private static void failRideLeg(MinecraftServer server, ServerLevel overworld, String why) {
        ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: ride leg FAIL - {}.", why);
        ridePassed = false;
        restoreRidePlayer();
        advanceToCrossDim(server, overworld);
    }

    /**
     * Teleports within the player's current level, so a player who ended up in another dimension
     * is moved to those coordinates there. Clearing both references makes a second call do
     * nothing.
     */
    private static void restoreRidePlayer() {
        if (ridePlayer == null) {
            return;
        }
        if (rideReturnPos != null) {
            ridePlayer.teleportTo(ridePlayer.serverLevel(), rideReturnPos.x, rideReturnPos.y, rideReturnPos.z, ridePlayer.getYRot(), ridePlayer.getXRot());
        }
        ridePlayer = null;
        rideReturnPos = null;
    }

    private static String formatVec(Vec3 vec) {
        return format(vec.x) + ", " + format(vec.y) + ", " + format(vec.z);
    }

    /**
     * Counts down the wait, then starts the action once and polls the client driver
     * for its outcome. Returns true once an outcome is in.
     */
    private static boolean awaitThen(LongSupplier startAction) {
        if (interactWait > 0) {
            interactWait--;
            return false;
        }
        // The start action runs on the first call after the wait ends, and the outcome is polled
        // from the following call on.
        if (interactActionId == 0L) {
            interactActionId = startAction.getAsLong();
            return false;
        }
        var outcome = SubLevelInteractionSelfTestClient.outcomeOf(interactActionId);
        if (outcome == null) {
            return false;
        }
        interactOutcome = outcome;
        // Resetting the id lets the next awaitThen call start a fresh action.
        interactActionId = 0L;
        return true;
    }

    /**
     * Readies the first online player for the interaction leg: creative mode, planks
     * in hand, standing on the vehicle.
     */
    private static boolean preparePlayer(MinecraftServer server, ServerLevel overworld) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            failInteraction(server, overworld, "no player online");
            return false;
        }
        // Only the first online player is used. Their position, game mode and a copy of the
        // main-hand stack are saved before anything changes, so that restorePlayer can undo it.
        interactPlayer = players.getFirst();
        playerReturnPos = interactPlayer.position();
        playerPreviousGameType = interactPlayer.gameMode.getGameModeForPlayer();
        playerPreviousHand = interactPlayer.getMainHandItem().copy();
        interactPlayer.setGameMode(GameType.CREATIVE);
        interactPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.OAK_PLANKS, 64));
        BoundingBox3ic bounds = testSubLevel.getPlot().getBoundingBox();
        // The standing point is 1.2 above the plot's top and offset 1.5 in x and 2.5 in z from its
        // min corner. It is mapped through the current pose, so it lands on the deck even after
        // the vehicle has moved or turned.
        Vec3 stand = interactionWorld(bounds.minX() + 1.5, bounds.maxY() + 1.2, bounds.minZ() + 2.5);
        teleportInteractPlayer(stand);
        return true;
    }

    private static void teleportInteractPlayer(Vec3 target) {
        interactPlayer.teleportTo(interactPlayer.serverLevel(), target.x, target.y, target.z, interactPlayer.getYRot(), interactPlayer.getXRot());
    }

    /**
     * Each saved value is applied only if it is set. Only interactPlayer is cleared here; the
     * saved position, mode and hand remain until preparePlayer overwrites them.
     */
    private static void restorePlayer() {
        if (interactPlayer == null) {
            return;
        }
        if (playerReturnPos != null) {
            teleportInteractPlayer(playerReturnPos);
        }
        if (playerPreviousGameType != null) {
            interactPlayer.setGameMode(playerPreviousGameType);
        }
        if (playerPreviousHand != null) {
            interactPlayer.setItemInHand(InteractionHand.MAIN_HAND, playerPreviousHand);
        }
        interactPlayer = null;
    }

    /**
     * Maps a plot-local point onto the world by the vehicle's current pose, so the
     * point follows the vehicle as it rotates and drifts.
     */
    private static Vec3 interactionWorld(double plotX, double plotY, double plotZ) {
        Vector3d world = testSubLevel.logicalPose().transformPosition(new Vector3d(plotX, plotY, plotZ));
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * Centre of a plot-local block in world space; for example, plot block (4, 10, 7) becomes the
     * pose applied to (4.5, 10.5, 7.5).
     */
    private static Vec3 blockCentre(BlockPos plot) {
        return interactionWorld(plot.getX() + 0.5, plot.getY() + 0.5, plot.getZ() + 0.5);
    }

    /**
     * A point just below the top face of a plot-local block.
     */
    private static Vec3 blockTop(BlockPos plot) {
        return interactionWorld(plot.getX() + 0.5, plot.getY() + 0.95, plot.getZ() + 0.5);
    }

    private static void logInteractionCheck(String what, boolean passed, String detail) {
        if (passed) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: interaction - {} PASS ({}).", what, detail);
        } else {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: interaction - {} FAIL ({}).", what, detail);
        }
    }

    /**
     * Logs an interaction leg failure, restores the player and moves on.
     */
    private static void failInteraction(MinecraftServer server, ServerLevel overworld, String why) {
        ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: interaction leg FAIL - {}.", why);
        restorePlayer();
        advanceToCrossDim(server, overworld);
    }

    /**
     * In Nether-only mode runs the chain-nether leg first; otherwise cleans up and
     * starts the cross-dimension leg.
     */
    private static void advanceToCrossDim(MinecraftServer server, ServerLevel overworld) {
        // Until chainNetherRan is set, every call in Nether-only mode detours to the chain-nether
        // leg instead of the cross-dimension one.
        if (NETHER_ONLY && !chainNetherRan) {
            startChainNetherLeg(server, overworld);
            return;
        }
        // cleanup runs before startLeg, which overwrites testSubLevel and testPortal.
        cleanup();
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting cross-dimension leg (to the Nether).");
        ServerLevel nether = server.getLevel(Level.NETHER);
        if (nether == null) {
            failLeg("cross-dimension", "no Nether level on this server");
            return;
        }
        // The Nether destination is 10 blocks along x from the site, at a fixed height of 180.
        startLeg(overworld, nether.dimension(), new Vec3(siteOrigin.x + 10.0, CROSS_DIM_DEST_Y, siteOrigin.z));
        phase = Phase.CROSS_DIM;
        phaseTicks = 0;
    }

    /**
     * Stages a transit into the Nether whose destination slot is already held: by a
     * loaded world vehicle, by an unloaded world vehicle's occupancy bit, or else by
     * an occupancy bit staged here.
     */
    private static void startRelocationLeg(MinecraftServer server, ServerLevel overworld) {
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting occupied-slot relocation leg (to the Nether).");
        ServerLevel nether = server.getLevel(Level.NETHER);
        // A missing Nether level and a missing container both end in the same failure.
        ServerSubLevelContainer netherContainer = nether == null ? null : SubLevelContainer.getContainer(nether);
        if (netherContainer == null) {
            failLeg("occupied-slot relocation", "no Nether sub-level container on this server");
            return;
        }
        // The vehicle is assembled in the overworld first. Its plot chunk, taken relative to the
        // Nether container's origin, names the slot to block; for example, plot (130, -40) with
        // origin (128, -48) gives slot (2, 8).
        startLeg(overworld, nether.dimension(), new Vec3(siteOrigin.x + 10.0, CROSS_DIM_DEST_Y, siteOrigin.z));
        if (testSubLevel == null) {
            failLeg("occupied-slot relocation", "could not assemble the test vehicle");
            return;
        }
        Vector2i origin = netherContainer.getOrigin();
        ChunkPos plot = testSubLevel.getPlot().plotPos;
        blockedSlotX = plot.x - origin.x;
        blockedSlotZ = plot.z - origin.y;
        blockerIsWorldResident = false;
        blockerBitStaged = false;
        // A loaded world vehicle already in the slot serves as the blocker and is left alone.
        if (netherContainer.getSubLevel(blockedSlotX, blockedSlotZ) instanceof ServerSubLevel resident && !resident.isRemoved()) {
            slotBlocker = resident;
            blockerIsWorldResident = true;
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: nether slot ({}, {}) is already occupied by world vehicle {} - using it as the blocker (it will not be touched).", blockedSlotX, blockedSlotZ, resident.getUniqueId());
            phase = Phase.CROSS_DIM_RELOCATED;
            phaseTicks = 0;
            return;
        }
        // Otherwise the slot's occupancy bit blocks it: an unloaded world vehicle's,
        // or one staged here when the slot is free.
        int blockedIndex = netherContainer.getIndex(blockedSlotX, blockedSlotZ);
        slotBlocker = null;
        blockerIsWorldResident = true;
        if (netherContainer.getOccupancy().get(blockedIndex)) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: nether slot ({}, {}) is already held by an unloaded world vehicle - it serves as the blocker.", blockedSlotX, blockedSlotZ);
        } else {
            // Setting the bit is paired with blockerBitStaged, so releaseStagedBlockerBit clears
            // only a bit this test added and never one held by a world vehicle.
            netherContainer.getOccupancy().set(blockedIndex);
            blockerBitStaged = true;
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: blocker staged as a held-slot occupancy bit in nether slot ({}, {}).", blockedSlotX, blockedSlotZ);
        }
        phase = Phase.CROSS_DIM_RELOCATED;
        phaseTicks = 0;
    }

    /**
     * Clears the occupancy bit this test staged in the blocked Nether slot, if any.
     */
    private static void releaseStagedBlockerBit(MinecraftServer server) {
        if (!blockerBitStaged) {
            return;
        }
        // The flag is cleared first, so repeat calls do nothing even when the Nether container
        // cannot be found.
        blockerBitStaged = false;
        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerSubLevelContainer netherContainer = nether == null ? null : SubLevelContainer.getContainer(nether);
        if (netherContainer != null) {
            netherContainer.getOccupancy().clear(netherContainer.getIndex(blockedSlotX, blockedSlotZ));
        }
    }

    /**
     * Places 42 planks, assembles them into a sub-level, spawns a portal ahead of the hull and
     * pushes the vehicle toward it. If assembly returns null, testSubLevel stays null and no
     * portal is made; startRelocationLeg checks for this.
     */
    private static void startLeg(ServerLevel level, ResourceKey<Level> dimension, Vec3 destination) {
        // A 3 x 2 x 7 plank hull.
        BlockPos origin = BlockPos.containing(siteOrigin);
        List<BlockPos> positions = new ArrayList<>();
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 7; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    // Flag 3 makes the placement notify neighbours and send the change to clients.
                    level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    positions.add(pos);
                }
            }
        }
        // The bounds are inclusive, so +2, +1 and +6 cover exactly the 3 by 2 by 7 loops above.
        BoundingBox3i bounds = new BoundingBox3i(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 2, origin.getY() + 1, origin.getZ() + 6);
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(level, origin, positions, bounds);
        if (testSubLevel == null) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: vehicle assembly returned null at {} - is the site loaded?", origin);
            return;
        }
        testPortal = Portal.ENTITY_TYPE.create(level);
        if (testPortal == null) {
            throw new IllegalStateException("could not create a portal entity");
        }
        // The portal centre lines up with the hull's middle in x and is 12.5 blocks along z. The
        // axes make its plane span x and y, 10 wide and 16 tall.
        testPortal.setOriginPos(new Vec3(siteOrigin.x + 1.5, siteOrigin.y, siteOrigin.z + 12.5));
        testPortal.setDestinationDimension(dimension);
        testPortal.setDestination(destination);
        testPortal.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 10.0, 16.0);
        level.addFreshEntity(testPortal);
        // Same-dimension legs get a 2-way, 2-faced rig and riders on the deck.
        if (dimension == level.dimension()) {
            extraFramePortals.clear();
            // The first callback does nothing, and extraFramePortals::add collects the companion
            // portals that the rig creates, so the frame group can be counted.
            PortalManipulation.completeBiWayBiFacedPortal(testPortal, p -> {
            }, extraFramePortals::add, Portal.ENTITY_TYPE);
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: 2-way rig staged - {} portal entities in the frame group.", 1 + extraFramePortals.size());
            // The riders stand 2 blocks above the site on the 2-high hull, the bow near the z + 6
            // end and the stern near the start.
            bowRider = spawnRider(level, "bow", siteOrigin.z + 6.5);
            sternRider = spawnRider(level, "stern", siteOrigin.z + 1.5);
        }
        // Launch the vehicle toward the portal.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The initial push is 8 along +z with a lift of 2 and no spin.
        container.physicsSystem().getPhysicsHandle(testSubLevel).addLinearAndAngularVelocity(new Vector3d(0.0, 2.0, 8.0), new Vector3d());
    }

    private static RiderProbe spawnRider(ServerLevel level, String name, double z) {
        RiderProbe rider = new RiderProbe();
        rider.name = name;
        rider.stand = new ArmorStand(level, siteOrigin.x + 1.5, siteOrigin.y + 2.0, z);
        level.addFreshEntity(rider.stand);
        return rider;
    }

    private static boolean isAcross(RiderProbe rider) {
        // A rider counts as across once it is alive and more than 40 blocks past the site in z; a
        // missing or dead stand never counts.
        return rider != null && rider.stand != null && rider.stand.isAlive() && rider.stand.getZ() > siteOrigin.z + 40.0;
    }

    /**
     * Once the vehicle has moved past the start, drops one armor stand behind the
     * origin frame and one behind the destination frame.
     */
    private static void maybeSpawnWrongSideLurkers(ServerLevel level, Vector3d pose) {
        // The lurkers spawn at most once, after the vehicle pose z passes 11 blocks beyond the
        // site, just short of the portal plane at 12.5.
        if (wrongSideSpawned || pose.z <= siteOrigin.z + 11.0) {
            return;
        }
        wrongSideSpawned = true;
        originLurker = spawnWrongSideLurker(level, "origin-back", siteOrigin.x + 1.5, siteOrigin.y + 3.2, siteOrigin.z + 14.0);
        // The destination lurker sits 2 blocks short of z + 64, at x + 10, and 2.2 above site
        // height (-1 plus 3.2).
        destLurker = spawnWrongSideLurker(level, "destination-back", siteOrigin.x + SAME_DIM_DEST_SHIFT_X, siteOrigin.y + SAME_DIM_DEST_SHIFT_Y + 3.2, siteOrigin.z + SAME_DIM_DEST_SHIFT_Z - 2.0);
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: wrong-side lurkers dropped (behind the origin frame at z {}, behind the destination frame at z {}) - both must fall freely.", format(siteOrigin.z + 14.0), format(siteOrigin.z + 64.0 - 2.0));
    }

    private static WrongSideProbe spawnWrongSideLurker(ServerLevel level, String name, double x, double y, double z) {
        WrongSideProbe probe = new WrongSideProbe();
        probe.name = name;
        probe.spawnX = x;
        probe.spawnY = y;
        probe.spawnZ = z;
        probe.stand = new ArmorStand(level, x, y, z);
        level.addFreshEntity(probe.stand);
        return probe;
    }

    /**
     * Checks both wrong-side lurkers: each must fall freely, neither landing nor being
     * pushed sideways.
     */
    private static void probeWrongSideLurkers() {
        probeWrongSideLurker(originLurker);
        probeWrongSideLurker(destLurker);
    }

    private static void probeWrongSideLurker(WrongSideProbe probe) {
        // Probes that are already caught, missing or dead are skipped, so a verdict stays once it
        // is set.
        if (probe == null || probe.caught || probe.stand == null || !probe.stand.isAlive()) {
            return;
        }
        // Well below its spawn height the lurker has fallen freely.
        if (probe.stand.getY() < probe.spawnY - 6.0) {
            return;
        }
        if (probe.stand.onGround()) {
            probe.caught = true;
            probe.caughtWhy = "stood on wrong-side geometry at y " + format(probe.stand.getY());
            return;
        }
        double dx = probe.stand.getX() - probe.spawnX;
        double dz = probe.stand.getZ() - probe.spawnZ;
        // Horizontal drift is compared in squared form against 1.5 blocks; for example, dx 1.2 and
        // dz 1.0 give 2.44, which is over 2.25 and counts as caught.
        if (dx * dx + dz * dz > 1.5 * 1.5) {
            probe.caught = true;
            probe.caughtWhy = "shoved sideways by wrong-side geometry to (" + format(probe.stand.getX()) + ", " + format(probe.stand.getZ()) + ")";
        }
    }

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
            boolean shipAcross = vehiclePivot.z > siteOrigin.z + 32.0;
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
        boolean riderAcross = rider.stand.getZ() > siteOrigin.z + 32.0;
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
            double riderSideDeckTop = riderAcross ? shipDeckTop + SAME_DIM_DEST_SHIFT_Y : shipDeckTop - SAME_DIM_DEST_SHIFT_Y;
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
        Vector3d connectorWorld = testSubLevel.logicalPose().transformPosition(new Vector3d(breakoffConnectorPlot.getX() + 0.5, breakoffConnectorPlot.getY() + 0.5, breakoffConnectorPlot.getZ() + 0.5));
        // For a base at (10, 65, 20), the connector center is expected near (10.5, 65.5, 23.5); a
        // pose that puts it more than one block away aborts the leg.
        Vector3d connectorExpected = new Vector3d(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 3.5);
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
        testPortal.setOriginPos(new Vec3(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 5.0));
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
                Vector3d connectorWorld = testSubLevel.logicalPose().transformPosition(new Vector3d(breakoffConnectorPlot.getX() + 0.5, breakoffConnectorPlot.getY() + 0.5, breakoffConnectorPlot.getZ() + 0.5));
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

    /*
     * Runs one scripted leg of an in-game transit check, advanced one server tick at a time.
     * startSlowpassLeg builds a seven-plank bar and can rescale it through an optional scaling library
     * found by reflection. It then places a Nether-bound portal on a plane that cuts the bar, plus a
     * reverse portal leading back. tickSlowpass then walks slowpassStep from 0 to 6, and each step
     * waits, records one of five pass flags in slowpassRun, or ends the leg through finishSlowpass
     * with a reason. All progress lives in static fields, so only one leg runs at a time, and
     * startSlowpassLeg must run before tickSlowpass.
     */
    /**
     * Scripted in-game self-test of live assembly crossing. The SLOWPASS/BACKSIDE leg assembles a
     * plank bar straddling an overworld portal plane whose destination is the Nether, checks that a
     * player behind the plane cannot interact with the blocks past it, pushes the bar slowly through,
     * waits for the full-passage commit, drives it back, deletes the portal entities and judges the
     * anchor-only gates, and finally hoists the bar above the frame to check that the recorded cut
     * falls silent.
     */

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
                slowpassRun[SP_BACKSIDE] = behindRefused && frontHonoured && throughAir && keptSolid;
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
                    slowpassRun[SP_COMMIT] = scaleKept;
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
                    slowpassRun[SP_DRIVEN] = Math.abs(testSubLevel.logicalPose().scale().x() - slowpassScale) < 0.01;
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
                slowpassRun[SP_ANCHORS] = planes && throughAir && behindRefused;
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: anchor-only gates {} (planes {}, through-air {}, behind refused {}, predicate says {}) - hoisting the bar {} blocks above the frame; the recorded doorway must NOT re-engage on the plane's extension.",
                    verdict(slowpassRun[SP_ANCHORS]), planes, throughAir, behindRefused, anchorPredicate, SP_OVERPASS_HOIST);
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
                        Vector3d hoisted = new Vector3d(testSubLevel.logicalPose().position()).add(0, SP_OVERPASS_HOIST, 0);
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
                slowpassRun[SP_OVERPASS] = cutSilent && planesGone && solidAgain;
                finishSlowpass(server, overworld,
                    slowpassRun[SP_BACKSIDE] && slowpassRun[SP_COMMIT] && slowpassRun[SP_DRIVEN] && slowpassRun[SP_ANCHORS] && slowpassRun[SP_OVERPASS],
                    "backside " + verdict(slowpassRun[SP_BACKSIDE]) + ", full-passage commit " + verdict(slowpassRun[SP_COMMIT])
                        + ", driven grace bypass " + verdict(slowpassRun[SP_DRIVEN]) + ", anchor-only gates "
                        + verdict(slowpassRun[SP_ANCHORS]) + ", overpass release " + verdict(slowpassRun[SP_OVERPASS])
                        + " (cut silent " + cutSilent + ", planes gone " + planesGone + ", solid again " + solidAgain + ")");
                break;
            }
            default:
                break;
        }
    }

    /*
     * Runs an in-game self-test that sends a Sable sub-level vehicle through Immersive Portals
     * portals, as a tick-driven state machine whose state lives entirely in static fields shared by
     * all legs. The shown part ends the slow-pass leg (a plain run, then a half-scale run when
     * available) and moves on to the real-nether leg. That leg builds a floor, a wall and an obsidian
     * frame in the overworld, a matching frame and arrival floor in the Nether, links them with a
     * bi-way bi-faced portal cluster, and pushes a plank vehicle toward the frame along +z. Once the
     * phase is REAL_NETHER, tickRealNether finds the vehicle in the Nether container by its unique id
     * and judges whether it crossed and came to rest. Each leg's start method must reset the shared
     * fields before it switches the phase.
     */

    /** Forces the test vehicle to a pure +z velocity and cancels its spin. */
    private static void holdSlowpass(double blocksPerSecond) {
        // Does nothing unless the vehicle's level has a server-side container and the body has a
        // physics handle.
        if (SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container) {
            RigidBodyHandle body = container.physicsSystem().getPhysicsHandle(testSubLevel);
            if (body == null) {
                return;
            }
            Vector3d linear = body.getLinearVelocity(new Vector3d());
            Vector3d angular = body.getAngularVelocity(new Vector3d());
            // Adds target minus current linear velocity and the negated spin. The body ends at (0,
            // 0, blocksPerSecond) with no rotation: a current z speed of 1.5 with a target of 0.5
            // gets -1.0 added.
            body.addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, blocksPerSecond).sub(linear), angular.negate());
        }
    }

    /**
     * True only when every posed hull corner lies at least depth past the plane. With the plane at
     * 10.5 and depth 0.5, a corner at z 10.9 keeps it false. Missing corners also give false.
     */
    private static boolean slowpassWhollyPast(double depth) {
        Vector3d[] corners = SubLevelGhostCollision.posedCorners(testSubLevel);
        if (corners == null) {
            return false;
        }
        for (Vector3d corner : corners) {
            if (corner.z < slowpassPlaneZ + depth) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the hull reaches more than 0.1 to both sides of the plane. Corner offsets
     * from -0.3 to 2.0 give true, while a hull lying within 0.1 of the plane gives false.
     */
    private static boolean slowpassStillStraddling() {
        Vector3d[] corners = SubLevelGhostCollision.posedCorners(testSubLevel);
        if (corners == null) {
            return false;
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Vector3d corner : corners) {
            min = Math.min(min, corner.z - slowpassPlaneZ);
            max = Math.max(max, corner.z - slowpassPlaneZ);
        }
        // The 0.1 margin keeps a hull that merely touches the plane from counting as straddling.
        return min < -0.1 && max > 0.1;
    }

    private static void finishSlowpass(MinecraftServer server, ServerLevel overworld, boolean pass, String detail) {
        boolean scaledRun = slowpassScale != 1.0;
        String name = scaledRun ? "slow-pass/backside (scaled x" + slowpassScale + ")" : "slow-pass/backside";
        if (pass) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} PASS - {}.",
                    name, detail);
        } else {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: {} FAIL - {}.",
                    name, detail);
        }
        // Stores this run's flags before cleanup and the next leg can change slowpassRun.
        System.arraycopy(slowpassRun, 0, scaledRun ? slowpassScaledResults : slowpassPlain, 0, slowpassRun.length);
        if (scaledRun) {
            slowpassScaledRan = true;
        }
        // The reverse portal is discarded only if it still exists, and the reference is cleared
        // either way.
        if (slowpassReversePortal != null && !slowpassReversePortal.isRemoved()) {
            slowpassReversePortal.discard();
        }
        slowpassReversePortal = null;
        cleanup();
        // The plain run is followed by a half-scale run when sable-scale is present.
        if (!scaledRun && slowpassScaleAvailable()) {
            startSlowpassLeg(server, overworld, 0.5);
            return;
        }
        // The scaled run also arrives here, so the skip note is logged only after a plain run that
        // had no scaled follow-up.
        if (!scaledRun) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (sable-scale is not in this environment - the scaled slow-pass run is skipped.)");
        }
        // Both slow-pass outcomes lead into the real-nether leg.
        startRealNetherLeg(server, overworld);
    }

    private static void startRealNetherLeg(MinecraftServer server, ServerLevel overworld) {
        // Clears the previous leg's leftovers before any real-nether field is reset or any block
        // is placed.
        cleanup();
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Without a Nether dimension the leg is skipped and the whole test finishes.
        if (nether == null) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: real-nether support leg skipped (no Nether on this server).");
            finish();
            return;
        }
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting real-nether support leg (lit cluster, walled origin frame, arrival floor only past the frame).");
        // Every real-nether field is reset here because these statics outlive a single leg.
        realNetherRan = true;
        realNetherHolding = false;
        realNetherTransferred = false;
        realNetherPassed = false;
        realNetherLowestY = Double.MAX_VALUE;
        realNetherSettleTicks = 0;
        fakeSideBuildPassed = false;
        realNetherBuildStep = 0;
        realNetherBuildWait = 0;
        realNetherBuildRetries = 0;
        realNetherBuildTicks = 0;
        realNetherBuildAuditId = 0L;
        realNetherAmbientBefore = -3;
        realNetherPlaceFailures = "";
        realNetherBuildTargets.clear();
        realNetherSite = siteOrigin.add(-48.0, 0.0, 0.0);
        // Step west until the rig's footprint is clear of existing portal works.
        for (int attempt = 0; attempt < 6; attempt++) {
            BlockPos probeBase = BlockPos.containing(realNetherSite);
            // The probe box spans x -5..+7, y -3..+7 and z -4..+16 around the base, enclosing the
            // floor, the wall at +14 and the frame. After six failed probes the site has moved 96
            // more blocks west and is used without another check.
            AABB rigBox = new AABB(probeBase.getX() - 5.0, probeBase.getY() - 3.0, probeBase.getZ() - 4.0,
                    probeBase.getX() + 7.0, probeBase.getY() + 7.0, probeBase.getZ() + RN_FRAME_AHEAD + 4.0);
            if (SubLevelPortalTransitLab.boxFreeOfPortalWorks(overworld, rigBox)) {
                break;
            }
            realNetherSite = realNetherSite.add(-16.0, 0.0, 0.0);
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (!players.isEmpty()) {
            ServerPlayer watcher = players.getFirst();
            // Puts the first player 4 blocks west of, 1 above and 2 behind the site. A yaw of 0
            // faces +z, the vehicle's direction of travel, and the pitch of 10 tilts the view
            // down.
            watcher.teleportTo(overworld, realNetherSite.x - 4.0, realNetherSite.y + 1.0, realNetherSite.z - 2.0, 0.0F,
                    10.0F);
        }
        try {
            stageRealNetherRig(overworld, nether);
        } catch (Exception e) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: real-nether rig staging threw.",
                    e);
            realNetherFail(server, "could not stage the rig: " + e);
            return;
        }
        // stageRealNetherRig returns early and leaves testSubLevel null when assembly fails.
        if (testSubLevel == null) {
            realNetherFail(server, "could not assemble the test vehicle");
            return;
        }
        phase = Phase.REAL_NETHER;
        phaseTicks = 0;
    }

    private static void stageRealNetherRig(ServerLevel overworld, ServerLevel nether) {
        // The frame stands 12 blocks ahead of the base, while the 7-long vehicle reaches z+6,
        // leaving a run-up. The floor lies one block below the vehicle.
        BlockPos base = BlockPos.containing(realNetherSite);
        int frameZ = base.getZ() + RN_FRAME_AHEAD;
        int floorY = base.getY() - 1;
        // Every block placed in each dimension is appended to these per-dimension lists.
        List<BlockPos> owPlaced = realNetherPlaced(overworld.dimension());
        List<BlockPos> nPlaced = realNetherPlaced(Level.NETHER);
        // Origin floor, running from behind the vehicle up to one block past the frame.
        for (int x = base.getX() - 1; x <= base.getX() + 3; x++) {
            for (int z = base.getZ() - 2; z <= frameZ + 1; z++) {
                BlockPos pos = new BlockPos(x, floorY, z);
                overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                owPlaced.add(pos);
            }
        }
        // Wall just behind the origin frame, unless disabled through the environment.
        if (System.getenv("CYNERA_TRANSIT_RN_NOWALL") == null) {
            for (int x = base.getX() - 3; x <= base.getX() + 5; x++) {
                for (int y = floorY; y <= base.getY() + 5; y++) {
                    BlockPos pos = new BlockPos(x, y, frameZ + 2);
                    overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                    owPlaced.add(pos);
                }
            }
        }
        // Offsetting x by one centres the frame on the vehicle's middle column at the height of
        // its bottom layer.
        BlockPos owFrameBase = new BlockPos(base.getX() + 1, base.getY(), frameZ);
        Set<BlockPos> fromArea = buildRealNetherFrame(overworld, owFrameBase, owPlaced);
        // The Nether target divides overworld x and z by 8 with floorDiv, so negatives round down:
        // x -49 maps to -7, not -6. The y is fixed at 170.
        BlockPos nFrameBase = SubLevelPortalTransitLab.virginNetherFrameBase(nether,
                new BlockPos(Math.floorDiv(owFrameBase.getX(), 8), RN_NETHER_Y, Math.floorDiv(frameZ, 8)));
        // Arrival floor with a back wall on the nether side.
        for (int x = nFrameBase.getX() - 5; x <= nFrameBase.getX() + 5; x++) {
            for (int z = nFrameBase.getZ() - 10; z <= nFrameBase.getZ() + 24; z++) {
                BlockPos pos = new BlockPos(x, RN_NETHER_Y - 1, z);
                nether.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
                nPlaced.add(pos);
            }
            for (int y = RN_NETHER_Y; y <= RN_NETHER_Y + 2; y++) {
                BlockPos pos = new BlockPos(x, y, nFrameBase.getZ() + 24);
                nether.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
                nPlaced.add(pos);
            }
        }
        Set<BlockPos> toArea = buildRealNetherFrame(nether, nFrameBase, nPlaced);
        // Axis Z matches the openings, which lie in an x-y plane that the vehicle crosses along z.
        BlockPortalShape fromShape = new BlockPortalShape(fromArea, Direction.Axis.Z);
        BlockPortalShape toShape = new BlockPortalShape(toArea, Direction.Axis.Z);
        PortalGenInfo info = new PortalGenInfo(overworld.dimension(), Level.NETHER, fromShape, toShape);
        BreakablePortalEntity[] cluster = info.generateBiWayBiFacedPortal(NetherPortalEntity.ENTITY_TYPE);
        info.generatePlaceholderBlocks();
        realNetherCluster.addAll(Arrays.asList(cluster));
        // The opening positions join the placed lists only after the cluster and its placeholder
        // blocks exist.
        owPlaced.addAll(fromArea);
        nPlaced.addAll(toArea);
        // 3x2x7 plank vehicle with two chests on its upper layer.
        List<BlockPos> blocks = new ArrayList<>();
        for (int dx = 0; dx < 3; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                for (int dz = 0; dz < 7; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    // Only the upper layer at dx 0 holds chests, at dz 1 and dz 6, so the load is
                    // off-centre.
                    boolean chest = dx == 0 && dy == 1 && (dz == 1 || dz == 6);
                    overworld.setBlock(pos,
                            chest ? Blocks.CHEST.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    blocks.add(pos);
                }
            }
        }
        // Inclusive maxima of +2, +1 and +6 match the 3x2x7 loop above.
        BoundingBox3i bounds = new BoundingBox3i(base.getX(), base.getY(), base.getZ(), base.getX() + 2,
                base.getY() + 1, base.getZ() + 6);
        testSubLevel = SubLevelAssemblyHelper.assembleBlocks(overworld, base, blocks, bounds);
        if (testSubLevel == null) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(overworld);
        // The initial push is 6 blocks per second along +z, toward the frame.
        container.physicsSystem().getPhysicsHandle(testSubLevel)
                .addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, 6.0), new Vector3d());
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: real-nether rig staged - {} cluster entities, overworld frame at {}, nether frame at {}, wall at z {}.",
                cluster.length, owFrameBase, nFrameBase, frameZ + 2);
    }

    /** Builds an obsidian ring around a 5x4 opening, clears the opening and returns its positions. */
    private static Set<BlockPos> buildRealNetherFrame(ServerLevel level, BlockPos base, List<BlockPos> placed) {
        // Relative WEST by w gives x - w, so with a base x of 10 the ring spans x 7..13 and the
        // opening x 8..12. Heights 0..3 give 20 opening positions.
        Set<BlockPos> area = new HashSet<>();
        Direction widthDir = Direction.WEST;
        for (int w = -3; w <= 3; w++) {
            for (int h = -1; h <= RN_INNER_HEIGHT; h++) {
                BlockPos pos = base.relative(widthDir, w).above(h);
                // Edge columns and the rows below and above the opening form the obsidian ring.
                // Every other position is set to air and returned as the portal area.
                boolean ring = w == -3 || w == 3 || h == -1 || h == RN_INNER_HEIGHT;
                if (ring) {
                    level.setBlock(pos, Blocks.OBSIDIAN.defaultBlockState(), 3);
                    placed.add(pos);
                } else {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    area.add(pos);
                }
            }
        }
        return area;
    }

    private static void tickRealNether(MinecraftServer server, ServerLevel overworld) {
        ServerLevel nether = server.getLevel(Level.NETHER);
        // The vehicle counts as transferred once the Nether container holds a sub-level with its
        // unique id.
        ServerSubLevelContainer netherContainer = nether == null ? null : SubLevelContainer.getContainer(nether);
        ServerSubLevel transferred = testSubLevel != null && netherContainer != null
                ? (ServerSubLevel) netherContainer.getSubLevel(testSubLevel.getUniqueId()) : null;
        // The origin floor was laid one block below the base, so its top is taken as the site's y.
        // Likewise the Nether floor at y 169 has its top at 170.
        double originFloorTop = realNetherSite.y;
        double netherFloorTop = RN_NETHER_Y;
        // Pre-transfer branch: the vehicle is not in the Nether and never has been.
        if (transferred == null && !realNetherTransferred) {
            if (testSubLevel == null) {
                realNetherFail(server, "the test vehicle was never assembled");
                return;
            }
            // Logs every 10 ticks. The yaw formula 2·atan2(y, w) assumes a rotation about y only:
            // a quaternion (0, sin 45°, 0, cos 45°) gives 90°.
            if (phaseTicks % 10 == 0) {
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: real-nether tick {} - hull {} at {} vel {} yaw {}deg.",
                        phaseTicks, testSubLevel.isRemoved() ? "REMOVED" : "alive",
                        testSubLevel.isRemoved() ? "n/a"
                        : "(" + format(testSubLevel.logicalPose().position().x) + ", "
                        + format(testSubLevel.logicalPose().position().y) + ", "
                        + format(testSubLevel.logicalPose().position().z) + ")", realNetherVelocity(),
                        testSubLevel.isRemoved() ? "n/a"
                        : format(Math.toDegrees(2.0 * Math.atan2(testSubLevel.logicalPose().orientation().y(),
                        testSubLevel.logicalPose().orientation().w()))));
            }
            if (!testSubLevel.isRemoved()) {
                holdRealNetherCruise();
                double minY = minHullCornerY(testSubLevel);
                // Sinking more than 1.5 below the origin floor top fails the leg before any
                // transfer.
                if (minY < originFloorTop - RN_SINK_TOLERANCE) {
                    realNetherFail(server,
                            "hull sank through the origin floor pre-transfer (min corner y " + format(minY)
                            + ", floor top " + format(originFloorTop) + ")");
                    return;
                }
                if (phaseTicks == 60) {
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: real-nether scan state at tick 60 - {}.",
                            SubLevelGhostCollision.describeStraddleState(testSubLevel));
                }
                // The scan audits at ticks 20 and 60 and the stall audit at tick 120 run only
                // while the hull is alive. They read phaseTicks before this tick's increment.
                if (phaseTicks == 20 || phaseTicks == 60) {
                    auditRealNetherScan(server, overworld);
                }
                if (phaseTicks == 120) {
                    auditRealNetherStall(overworld);
                }
            }
            // The 400-tick timeout counts only pre-transfer ticks. The plane z reported is the
            // frame block's centre, site z + 12.5.
            if (++phaseTicks > 400) {
                String pose = testSubLevel.isRemoved()
                        ? "removed mid-leg without appearing in the nether (transfer in flight, or an outside removal such as a command)"
                        : "pose (" + format(testSubLevel.logicalPose().position().x) + ", "
                        + format(testSubLevel.logicalPose().position().y) + ", "
                        + format(testSubLevel.logicalPose().position().z) + ")";
                realNetherFail(server,
                        "never transferred - the walled doorway blocked entry? (" + pose + ", plane z "
                        + format(realNetherSite.z + RN_FRAME_AHEAD + 0.5) + ")");
            }
            return;
        }
        // Seen once and now gone from the Nether container is a failure, not a wait.
        if (transferred == null) {
            realNetherFail(server, "the transferred vehicle disappeared from the nether container");
            return;
        }
        realNetherTransferred = true;
        double minY = minHullCornerY(transferred);
        realNetherLowestY = Math.min(realNetherLowestY, minY);
        // Checked on every post-transfer tick, including during the fake-side build, so dropping
        // more than 4 below the floor top fails at any point.
        if (minY < netherFloorTop - 4.0) {
            realNetherFail(server,
                    "hull dropped to min corner y " + format(minY) + " (arrival floor top " + format(netherFloorTop)
                    + ") - the straddling tail was not supported by the origin-floor image");
            return;
        }
        // The first 99 ticks after arrival only track the lowest y.
        if (++realNetherSettleTicks < RN_SETTLE_TICKS) {
            return;
        }
        if (realNetherSettleTicks == RN_SETTLE_TICKS) {
            Vector3d pos = transferred.logicalPose().position();
            // Resting means the lowest corner is strictly between 168.5 and 173.0 against a floor
            // top of 170.
            boolean resting = minY > netherFloorTop - 1.5 && minY < netherFloorTop + 3.0;
            realNetherPassed = resting;
            String message = "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: real-nether support {} - vehicle at ({}, {}, {}), min corner y {} (arrival floor top {}), lowest during crossing {}.";
            if (realNetherPassed) {
                ImmersivePortalsSablePatch.LOGGER.info(message,
                        "PASS", format(pos.x), format(pos.y), format(pos.z), format(minY), format(netherFloorTop),
                        format(realNetherLowestY));
            } else {
                ImmersivePortalsSablePatch.LOGGER.error(message,
                        "FAIL (not resting on the arrival floor)", format(pos.x), format(pos.y),
                        format(pos.z), format(minY), format(netherFloorTop), format(realNetherLowestY));
            }
            // With a client viewer present the leg continues into the fake-side build audit.
            if (realNetherPassed && FMLEnvironment.dist.isClient() && !server.getPlayerList().getPlayers().isEmpty()) {
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: starting fake-side build audit (hull nether-housed, viewer at the overworld frame).");
                return;
            }
            // Otherwise the vehicle is removed from the Nether before the rig and shared state are
            // cleaned up and the test finishes.
            netherContainer.removeSubLevel(transferred, SubLevelRemovalReason.REMOVED);
            cleanupRealNetherRig(server);
            cleanup();
            finish();
            return;
        }
        // Reached only after the settle tick passes 100, which happens only when the verdict above
        // chose to continue.
        tickFakeSideBuild(server, nether, netherContainer, transferred);
    }

    /*
     * Runs a server-side check of a physics sub-level (the test hull) crossing a real portal into the
     * nether, plus diagnostics for when that run stalls. The hull is either pushed along +z at a fixed
     * speed or, with the cross-dimension hold on, parked once a straddled doorway plane passes near
     * its pivot. Once a copy of the hull lives in the nether, a tick-driven state machine places oak
     * planks on and beside its plot and asks the client helper for audits before and after, to judge
     * presence, drawability, light coverage, ambient light and whether the hull stayed in the nether.
     * All run state is held in static fields, so only one run can be in flight at a time. Every ending
     * path logs a verdict, removes the transferred sub-level if it still exists, clears the rig's
     * blocks and portals, then calls cleanup() and finish() in that order.
     */
    /**
     * Holds no instances; every member is static and shares the state of the current run.
     */

    /**
     * Advances the build one step per call and returns early while waiting on the client, so the
     * caller is expected to call it once per tick until it ends. A missing audit makes steps 1 and
     * 3 return without advancing, and the 900-call guard is the only exit if the client never
     * answers.
     */
    private static void tickFakeSideBuild(MinecraftServer server, ServerLevel nether,
                                          ServerSubLevelContainer netherContainer, ServerSubLevel transferred) {
        // Pre-increment, so the check counts this call too; the 901st call is the one that fails.
        if (++realNetherBuildTicks > 900) {
            finishFakeSideBuild(server, netherContainer, transferred, false,
                    "timed out at step " + realNetherBuildStep + " (client audit never settled)");
            return;
        }
        switch (realNetherBuildStep) {
            case 0 -> {
                // Baseline audit with no target blocks, to record the ambient light before building.
                realNetherBuildAuditId = SubLevelInteractionSelfTestClient
                        .requestHullBuildAudit(transferred.getUniqueId(), List.of());
                // Step 1 polls on the next call, and no blocks exist yet, so the ambient recorded
                // there is untouched by the build.
                realNetherBuildStep = 1;
            }
            case 1 -> {
                SubLevelInteractionSelfTestClient.BuildAudit audit =
                        SubLevelInteractionSelfTestClient.buildAuditOf(realNetherBuildAuditId);
                // Null means the client has not answered yet; the same step runs again on the next
                // call.
                if (audit == null) { return; }
                realNetherAmbientBefore = audit.publishedAmbient();
                // Targets: two deck blocks above the plot (near and far z), plus a strip
                // along the +x rim that runs past the next section column boundary.
                BoundingBox3ic bounds =
                        transferred.getPlot().getBoundingBox();
                realNetherBuildTargets.clear();
                // Near deck block: one inside the min x and z corner, one layer above the plot's
                // top.
                realNetherBuildTargets.add(new BlockPos(
                        bounds.minX() + 1, bounds.maxY() + 1, bounds.minZ() + 1));
                // Far deck block: same x and height, at the plot's max z.
                realNetherBuildTargets.add(new BlockPos(
                        bounds.minX() + 1, bounds.maxY() + 1, bounds.maxZ()));
                int stripY = bounds.maxY();
                int stripZ = bounds.minZ() + 3;
                // First x of the next 16-wide section column past the plot. For example maxX 37
                // gives (37 >> 4) + 1 = 3, and 3 << 4 = 48.
                int nextColumnEdge = ((bounds.maxX() >> 4) + 1) << 4;
                // Ends the strip one block into that column, but never more than 18 past the rim.
                // With maxX 37 this is min(49, 55) = 49, so the strip covers x 38 to 49: 12
                // blocks, plus the two deck blocks.
                int stripEnd = Math.min(nextColumnEdge + 1, bounds.maxX() + 18);
                // The strip sits at the plot's top y and just outside the +x face.
                for (int x = bounds.maxX() + 1; x <= stripEnd; x++) {
                    realNetherBuildTargets.add(new BlockPos(x, stripY, stripZ));
                }
                StringBuilder failures = new StringBuilder();
                for (BlockPos target : realNetherBuildTargets) {
                    // Flag 3 updates neighbours and sends the change to clients; a false return is
                    // recorded as a refusal rather than aborting, so the rest still get placed.
                    if (!nether.setBlock(target, Blocks.OAK_PLANKS.defaultBlockState(), 3)) {
                        // Adds the separator only after the first entry, giving "a, b, c".
                        failures.append(failures.isEmpty() ? "" : ", ").append(target.toShortString());
                    }
                }
                realNetherPlaceFailures = failures.toString();
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                                + "TRANSIT SELF-TEST: fake-side build - placed {} block(s) (deck near/far + rim strip"
                                + " to x {}, next column edge {}), ambient before s{}/b{}{}.",
                        realNetherBuildTargets.size(),
                        realNetherBuildTargets.getLast().getX(),
                        ((transferred.getPlot().getBoundingBox().maxX() >> 4) + 1) << 4,
                        realNetherAmbientBefore < 0 ? "?" : (realNetherAmbientBefore >> 4) & 0xF,
                        realNetherAmbientBefore < 0 ? "" : realNetherAmbientBefore & 0xF,
                        realNetherPlaceFailures.isEmpty() ? ""
                                : " - SERVER REFUSED: [" + realNetherPlaceFailures + "]");
                realNetherBuildStep = 2;
                // Grace period before the first audit, so the client can receive the placed
                // blocks.
                realNetherBuildWait = 40;
            }
            case 2 -> {
                // Pre-decrement: with 40 the request goes out on the 40th call of this step.
                if (--realNetherBuildWait > 0) { return; }
                realNetherBuildAuditId = SubLevelInteractionSelfTestClient
                        .requestHullBuildAudit(transferred.getUniqueId(), List.copyOf(realNetherBuildTargets));
                realNetherBuildStep = 3;
            }
            case 3 -> {
                SubLevelInteractionSelfTestClient.BuildAudit audit =
                        SubLevelInteractionSelfTestClient.buildAuditOf(realNetherBuildAuditId);
                if (audit == null) { return; }
                // An unknown baseline skips the ambient comparison instead of failing it.
                boolean ambientStable = realNetherAmbientBefore < 0
                        || realNetherAmbientBefore == audit.publishedAmbient();
                // The transferred sub-level must still exist and still belong to the nether level
                // passed in.
                boolean homeStable = !transferred.isRemoved()
                        && transferred.getLevel() == nether;
                boolean pass = realNetherPlaceFailures.isEmpty()
                        && audit.allPresent()
                        && audit.allDrawable()
                        && audit.lightCovered()
                        && ambientStable && homeStable;
                // Only retries when the server placed everything, since a refusal will not fix
                // itself. With 8 retries the worst case is 40 + 8 × 25 = 240 wait calls, well
                // under the 900-call guard.
                if (!pass && realNetherPlaceFailures.isEmpty() && realNetherBuildRetries < 8) {
                    // All blocks were placed but the client has not caught up yet: wait and re-audit.
                    realNetherBuildRetries++;
                    // Returns to the waiting step, so a fresh audit is requested rather than
                    // polling the old id again.
                    realNetherBuildStep = 2;
                    realNetherBuildWait = 25;
                    return;
                }
                // Reached on a pass, on a refusal, or on a failure after the eighth retry; the
                // detail text packs both ambients, the home check, the client detail and the retry
                // count.
                finishFakeSideBuild(server, netherContainer, transferred, pass,
                        (realNetherPlaceFailures.isEmpty() ? ""
                                : "server refused [" + realNetherPlaceFailures + "]; ")
                                + "ambient before "
                                + (realNetherAmbientBefore < 0 ? String.valueOf(realNetherAmbientBefore)
                                : "s" + ((realNetherAmbientBefore >> 4) & 0xF) + "/b" + (realNetherAmbientBefore & 0xF))
                                + " after "
                                + (audit.publishedAmbient() < 0 ? String.valueOf(audit.publishedAmbient())
                                : "s" + ((audit.publishedAmbient() >> 4) & 0xF) + "/b" + (audit.publishedAmbient() & 0xF))
                                + " (stable " + ambientStable + ")"
                                + ", home " + (homeStable ? "stable" : "FLIPPED to "
                                + (transferred.isRemoved() ? "removed" : transferred.getLevel().dimension().location()))
                                + ", " + audit.detail() + " [" + realNetherBuildRetries + " retries]");
            }
            default -> { }
        }
    }

    /**
     * Common end of the build leg; order matters, because the transferred sub-level is removed
     * before the rig's blocks around it are cleared, and the shared cleanup and finish run last.
     */
    private static void finishFakeSideBuild(MinecraftServer server, ServerSubLevelContainer netherContainer,
                                            ServerSubLevel transferred, boolean pass, String detail) {
        fakeSideBuildPassed = pass;
        if (pass) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "TRANSIT SELF-TEST: fake-side build PASS - {}.", detail);
        } else {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "TRANSIT SELF-TEST: fake-side build FAIL - {}.", detail);
        }
        // Tolerates a null or already removed sub-level, so it can be called whatever state the
        // hull is in.
        if (transferred != null && !transferred.isRemoved()) {
            netherContainer.removeSubLevel(transferred, SubLevelRemovalReason.REMOVED);
        }
        cleanupRealNetherRig(server);
        cleanup();
        finish();
    }

    /**
     * Looks a sub-level up by UUID across every level's container and returns
     * the first live one, or null.
     */
    private static ServerSubLevel findSubLevelByUuid(MinecraftServer server, UUID uuid) {
        // Returns the first match in the order getAllLevels yields, so a sub-level with the same
        // UUID in two containers resolves to whichever level comes first.
        for (ServerLevel lvl : server.getAllLevels()) {
            // The instanceof patterns also reject a null container or a null lookup result, so no
            // separate null checks are needed.
            if (SubLevelContainer.getContainer(lvl) instanceof ServerSubLevelContainer container
                    && container.getSubLevel(uuid) instanceof ServerSubLevel found && !found.isRemoved()) {
                return found;
            }
        }
        return null;
    }

    /**
     * Diagnostic for a stalled carrier: logs handle validity and the linear
     * velocity before and after a +6 z velocity add and a 6000 z impulse.
     */
    private static void auditRealNetherStall(ServerLevel overworld) {
        // Catches Throwable so a diagnostic cannot break the test tick; any failure is only
        // logged.
        try {
            // Reads the container of the level the hull is in now, so it works before and after
            // transfer.
            if (testSubLevel == null || testSubLevel.isRemoved()
                    || !(SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container)) {
                return;
            }
            RigidBodyHandle body =
                    container.physicsSystem().getPhysicsHandle(testSubLevel);
            // Validity is logged but not required: the velocity reads run even on an invalid
            // handle, and any exception falls into the catch.
            boolean valid = body.isValid();
            Vector3d before = body.getLinearVelocity(new Vector3d());
            // The audit changes the carrier's real motion: it adds 6 to z velocity and then
            // applies a z impulse, so calling it affects the rest of the run.
            body.addLinearAndAngularVelocity(new Vector3d(0, 0, 6.0), new Vector3d());
            Vector3d afterAdd = body.getLinearVelocity(new Vector3d());
            // An impulse's effect on velocity depends on the body's mass, so the after-impulse
            // reading shows how the handle responds, not a fixed value.
            body.applyLinearImpulse(new Vector3d(0, 0, 6000.0));
            Vector3d afterImpulse = body.getLinearVelocity(new Vector3d());
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                            + "TRANSIT SELF-TEST: real-nether stall audit - handle valid={}, vel before=({}, {}, {}), "
                            + "after +6z add=({}, {}, {}), after impulse=({}, {}, {}).",
                    valid, format(before.x), format(before.y), format(before.z),
                    format(afterAdd.x), format(afterAdd.y), format(afterAdd.z),
                    format(afterImpulse.x), format(afterImpulse.y), format(afterImpulse.z));
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "TRANSIT SELF-TEST: real-nether scan audit threw.".replace("scan", "stall"), t);
        }
    }

    /**
     * Diagnostic for the portal scan: logs the state of each portal in the
     * rig's cluster, whether the chunks under the portal frames are entity
     * ticking, and how many portals near the frame a box query and a full
     * entity iteration find.
     */
    private static void auditRealNetherScan(MinecraftServer server, ServerLevel overworld) {
        // A null site makes BlockPos.containing throw; the catch below turns that into a warning.
        try {
            BlockPos base = BlockPos.containing(realNetherSite);
            // The overworld frame is taken as 12 blocks along +z from the site and one block up
            // and along +x.
            int frameZ = base.getZ() + RN_FRAME_AHEAD;
            BlockPos owFrame = new BlockPos(base.getX() + 1, base.getY() + 1, frameZ);
            ServerLevel nether = server.getLevel(Level.NETHER);
            BlockPos nFrame = null;
            // The nether frame is the origin of the first live cluster portal in the nether; if
            // there is none it stays null and that check reports false.
            for (Portal portal : realNetherCluster) {
                if (!portal.isRemoved() && portal.level() == nether) {
                    nFrame = BlockPos.containing(portal.getOriginPos());
                    break;
                }
            }
            StringBuilder cluster = new StringBuilder();
            for (int i = 0; i < realNetherCluster.size(); i++) {
                Portal portal = realNetherCluster.get(i);
                if (i > 0) { cluster.append(" | "); }
                cluster.append(i).append(": ");
                // Removed portals report their removal reason instead of reading level or position
                // from a removed entity.
                if (portal.isRemoved()) {
                    cluster.append("REMOVED ").append(portal.getRemovalReason());
                } else {
                    cluster.append(portal.level().dimension().location().getPath())
                            .append(String.format(Locale.ROOT, " (%.0f, %.0f, %.0f)",
                                    portal.getOriginPos().x, portal.getOriginPos().y, portal.getOriginPos().z))
                            .append(" transitable=").append(SubLevelPortalTransit.isTransitablePortal(portal.level(), portal))
                            .append(" renderProjectable=").append(SubLevelPortalTransit.isRenderProjectablePortal(portal.level(), portal))
                            .append(" valid=").append(portal.isPortalValid())
                            .append(" teleportable=").append(portal.getTeleportable())
                            .append(" hasDest=").append(portal.getDestinationWorld() != null);
                }
            }
            // Box query around the overworld frame position, grown by 20 blocks on every side,
            // passed through the same lookup the transit scan uses.
            AABB queryBox = new AABB(owFrame).inflate(20.0);
            List<Portal> byBox = McHelper.findEntitiesByBox(Portal.class, overworld, queryBox, 32.0, p -> true);
            // Full-iteration cross-check: if this finds the portal while the
            // box query above did not, the area entity lookup is the hole.
            int byIteration = 0;
            for (Entity e : overworld.getAllEntities()) {
                // Squared-distance compare avoids a square root; 64 squared is 4096, so it counts
                // every overworld portal within 64 blocks of the site.
                if (e instanceof Portal && e.position().distanceToSqr(realNetherSite) < 64.0 * 64.0) {
                    byIteration++;
                }
            }
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                            + "TRANSIT SELF-TEST: real-nether scan audit - cluster [{}]; ow frame chunk entityTicking={} "
                            + "blockLoaded={}; nether frame chunk entityTicking={}; near-frame box finds {} portal(s) "
                            + "via the scan's query, {} via full iteration.",
                    cluster,
                    overworld.isPositionEntityTicking(owFrame),
                    overworld.getChunkSource().getChunkNow(owFrame.getX() >> 4, owFrame.getZ() >> 4) != null,
                    nether != null && nFrame != null && nether.isPositionEntityTicking(nFrame),
                    byBox.size(), byIteration);
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "TRANSIT SELF-TEST: real-nether scan audit threw.", t);
        }
    }

    /** Fresh read of the carrier's linear velocity for diagnostics; never throws. */
    private static String realNetherVelocity() {
        // Any failure, including a missing physics handle, comes back as text, so this can be
        // dropped straight into log lines.
        try {
            if (testSubLevel == null || testSubLevel.isRemoved()
                    || !(SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container)) {
                return "n/a";
            }
            Vector3d v = container.physicsSystem().getPhysicsHandle(testSubLevel)
                    .getLinearVelocity(new Vector3d());
            return "(" + format(v.x) + ", " + format(v.y) + ", " + format(v.z) + ")";
        } catch (Throwable t) {
            return "unreadable(" + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Drives the test hull toward the real portal at 6 blocks per tick along +z,
     * or, with the cross-dimension hold enabled, parks it once its pivot is
     * near a doorway plane so it stays half through the portal.
     */
    private static void holdRealNetherCruise() {
        // Does nothing when the hull's level has no server container; testSubLevel must be
        // non-null here.
        if (SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container) {
            RigidBodyHandle body =
                    container.physicsSystem().getPhysicsHandle(testSubLevel);
            // addLinearAndAngularVelocity adds to the current motion, so both steering paths first
            // read the velocities and then add the difference.
            Vector3d lin = body.getLinearVelocity(new Vector3d());
            Vector3d ang = body.getAngularVelocity(new Vector3d());
            // Once holding is latched the plane test is skipped, so the parked state does not
            // depend on the doorway staying straddled.
            if (CROSS_DIM_HOLD && (realNetherHolding || crossesPlaneNearPivot())) {
                if (!realNetherHolding) {
                    realNetherHolding = true;
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                                    + "TRANSIT SELF-TEST: cross-dimension hold - hull parked HALF through the real portal "
                                    + "at pose ({}, {}, {}); its fore chest is past the plane and its aft chest behind it, "
                                    + "so each half's block entities can be judged from the overworld side.",
                            format(testSubLevel.logicalPose().position().x),
                            format(testSubLevel.logicalPose().position().y),
                            format(testSubLevel.logicalPose().position().z));
                }
                // Half-through is the end state: hold it by cancelling all linear and angular motion.
                body.addLinearAndAngularVelocity(lin.negate(), ang.negate());
                return;
            }
            // Cruise: keep the vertical velocity, set +z to 6, zero x and cancel spin.
            body.addLinearAndAngularVelocity(
                    new Vector3d(0, lin.y, 6.0).sub(lin), ang.negate());
        }
    }

    /**
     * Does any straddled doorway plane pass within one block of the pivot?
     */
    private static boolean crossesPlaneNearPivot() {
        // With no straddled doorway, the hold can never start.
        List<SubLevelGhostCollision.Doorway> doorways = SubLevelGhostCollision.straddledDoorways(testSubLevel);
        if (doorways.isEmpty()) {
            return false;
        }
        Vector3d pivot = testSubLevel.logicalPose().position();
        for (SubLevelGhostCollision.Doorway doorway : doorways) {
            // Dot product of the pivot's offset from the doorway point with the doorway's keep
            // vector; the sign shows the side and the size shows how far along keep.
            double support = (pivot.x() - doorway.point().x) * doorway.keep().x
                    + (pivot.y() - doorway.point().y) * doorway.keep().y
                    + (pivot.z() - doorway.point().z) * doorway.keep().z;
            // Triggers at a magnitude of up to 1.0 on either side, so any one doorway near the
            // pivot is enough.
            if (Math.abs(support) <= 1.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowest world y of the plot's eight corners under the current pose.
     */
    private static double minHullCornerY(ServerSubLevel subLevel) {
        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        // With no bounds it returns Double.MAX_VALUE, which never wins a minimum and never passes
        // a "below some y" test.
        if (b == null) { return Double.MAX_VALUE; }
        Pose3d pose = subLevel.logicalPose();
        // Bounds are inclusive block coordinates, so max + 1 is the far face. A plot spanning y 64
        // to 66 gives corners at 64 and 67.
        double[] xs = {b.minX(), b.maxX() + 1.0};
        double[] ys = {b.minY(), b.maxY() + 1.0};
        double[] zs = {b.minZ(), b.maxZ() + 1.0};
        double min = Double.MAX_VALUE;
        for (double px : xs) {
            for (double py : ys) {
                for (double pz : zs) {
                    // Every corner is transformed, so rotation is accounted for: a tilted hull's
                    // lowest point can be any of the eight.
                    min = Math.min(min, pose.transformPosition(new Vector3d(px, py, pz)).y);
                }
            }
        }
        return min;
    }

    /**
     * Failure end of the real-nether leg; it clears realNetherPassed first, then tears down in the
     * same order as finishFakeSideBuild.
     */
    private static void realNetherFail(MinecraftServer server, String why) {
        ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                + "TRANSIT SELF-TEST: real-nether support FAIL - {}.", why);
        realNetherPassed = false;
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Looks the hull up by UUID in the nether container, so it removes the transferred copy
        // there, not the testSubLevel object itself.
        if (nether != null && testSubLevel != null
                && SubLevelContainer.getContainer(nether) instanceof ServerSubLevelContainer netherContainer
                && netherContainer.getSubLevel(testSubLevel.getUniqueId()) instanceof ServerSubLevel transferred
                && !transferred.isRemoved()) {
            netherContainer.removeSubLevel(transferred, SubLevelRemovalReason.REMOVED);
        }
        cleanupRealNetherRig(server);
        cleanup();
        finish();
    }

    private static List<BlockPos> realNetherPlaced(ResourceKey<Level> dim) {
        // Creates the list for a dimension the first time it is asked for; callers append each
        // position they set, so cleanup can revert it.
        return realNetherPlacedBlocks.computeIfAbsent(dim, k -> new ArrayList<>());
    }

    /** Clears the rig's placed blocks in every recorded level and discards its portals. */
    private static void cleanupRealNetherRig(MinecraftServer server) {
        // Each recorded position is set back to air with flag 3, whatever block was there before
        // the rig.
        for (Map.Entry<ResourceKey<Level>, List<BlockPos>> entry : realNetherPlacedBlocks.entrySet()) {
            ServerLevel lvl = server.getLevel(entry.getKey());
            // A level that is no longer loaded is skipped, but its list is still dropped by the
            // clear below, so those blocks are no longer tracked.
            if (lvl == null) { continue; }
            for (BlockPos p : entry.getValue()) {
                lvl.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        realNetherPlacedBlocks.clear();
        for (Portal portal : realNetherCluster) {
            // Portals are discarded whatever their level, and already removed ones are included.
            portal.discard();
        }
        realNetherCluster.clear();
    }

    /**
     * Logs a failing leg by name and goes straight to cleanup and finish; it does not touch the
     * real-nether rig or any transferred sub-level.
     */
    private static void failLeg(String leg, String why) {
        ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                + "TRANSIT SELF-TEST: {} FAIL - {}.", leg, why);
        cleanup();
        finish();
    }

    /*
     * Holds the shared static state of an in-world portal-transit self-test: one phase marker, a pass
     * flag and often a "ran" flag per leg, and the sub-levels, portals and armor stands the legs
     * create. finish() sets the phase to DONE and logs one summary line with a PASS/FAIL token per
     * result slot. It then logs a note for each leg whose "ran" flag is still false, and one for
     * nether-only mode. cleanup() tears down every tracked object and nulls the references. Because
     * all state is static, one run's leftovers stay visible to the next run until cleanup() clears
     * them.
     */
    /**
     * In-world self-test proving that a portal transit carries a sub-level across an Immersive Portals
     * portal. Each leg records a PASS/FAIL verdict; the conclusion logs every verdict and explains which
     * legs never ran, so their FAILs are known to be vacuous.
     */

    /**
     * Phase is set to DONE before any logging, so the state is final even if a log call throws.
     */
    private static void finish() {
        phase = Phase.DONE;
        // Placeholders are filled strictly in argument order, so adding a result means adding both
        // a {} and an argument at the same position. Some slots use an inline ternary and others
        // verdict(); both yield the same token.
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST finished: same-dimension {} / " +
                        "riders (bow+stern) {} / wrong-side lurkers {} / double-portal chain {} / " +
                        "chain riders {} / fast chain {} / cross-dimension chain {} / L-shape arm {} / " +
                        "interaction (break {} place {} theft {} ghost {} " +
                        "aperture {} jumpTrue {} jumpGhost {}) / anchor-reload {} / " +
                        "local rider {} / cross-dimension {} / " +
                        "occupied-slot relocation {} / straddle break-off {} / " +
                        "slow-pass (backside {} commit {} driven {} anchors {} overpass {}) / " +
                        "scaled slow-pass (backside {} commit {} driven {} anchors {} overpass {}) / " +
                        "real-nether support {} / fake-side build {}.",
                sameDimPassed ? "PASS" : "FAIL", ridersPassed ? "PASS" : "FAIL",
                wrongSidePassed ? "PASS" : "FAIL", chainPassed ? "PASS" : "FAIL",
                chainRidersPassed ? "PASS" : "FAIL",
                chainFastPassed ? "PASS" : "FAIL", verdict(chainNetherPassed), verdict(lshapePassed),
                verdict(interactTrueBreakPassed), verdict(interactPlacePassed),
                verdict(interactStealPassed), verdict(interactGhostPassed),
                verdict(interactAperturePassed), verdict(interactTrueJumpPassed),
                verdict(interactGhostJumpPassed), verdict(anchorReloadPassed),
                verdict(ridePassed), crossDimPassed ? "PASS" : "FAIL",
                relocationPassed ? "PASS" : "FAIL", verdict(breakoffPassed),
                verdict(slowpassPlain[SP_BACKSIDE]), verdict(slowpassPlain[SP_COMMIT]), verdict(slowpassPlain[SP_DRIVEN]),
                verdict(slowpassPlain[SP_ANCHORS]), verdict(slowpassPlain[SP_OVERPASS]),
                verdict(slowpassScaledResults[SP_BACKSIDE]), verdict(slowpassScaledResults[SP_COMMIT]),
                verdict(slowpassScaledResults[SP_DRIVEN]), verdict(slowpassScaledResults[SP_ANCHORS]),
                verdict(slowpassScaledResults[SP_OVERPASS]), verdict(realNetherPassed),
                verdict(fakeSideBuildPassed));
        // Each note follows the summary line, so a reader sees the FAIL first and its explanation
        // after. For example, breakoffLegRan false with breakoffPassed false gives "straddle
        // break-off FAIL" plus this note.
        if (!breakoffLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (straddle break-off leg never ran - its FAIL above is vacuous.)");
        }
        if (!slowpassLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (slow-pass/backside leg never ran - its five FAILs above are vacuous.)");
        }
        if (!slowpassScaledRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (scaled slow-pass run never ran - sable-scale absent or the plain run aborted; its five FAILs above are vacuous.)");
        }
        if (!realNetherRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (real-nether support leg never ran - its FAIL above is vacuous.)");
        }
        if (!chainNetherRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (cross-dimension chain leg never ran - its FAIL above is vacuous.)");
        }
        if (!lshapeLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (L-shape leg never ran - its FAIL above is vacuous.)");
        }
        if (!interactionRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (interaction leg never ran - its five FAILs above are vacuous.)");
        }
        if (!anchorLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (anchor-reload leg never ran - its FAIL above is vacuous.)");
        }
        if (!rideLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (ride leg never ran - its FAIL above is vacuous.)");
        }
        // Logged whenever the mode is on, whatever the same-dimension flags hold.
        if (NETHER_ONLY) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (nether-only mode - every same-dimension leg was skipped; their FAILs above are vacuous.)");
        }
    }

    /**
     * Maps the flag to the same PASS/FAIL token used throughout the summary.
     */
    private static String verdict(boolean passed) {
        return passed ? "PASS" : "FAIL";
    }

    /**
     * Every reference is null-checked and then nulled, so a second call finds nothing left to tear
     * down.
     */
    private static void cleanup() {
        // If the level's container is not a ServerSubLevelContainer, removal is skipped, but the
        // reference is still cleared below.
        if (testSubLevel != null && !testSubLevel.isRemoved()
                && SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer c) {
            c.removeSubLevel(testSubLevel, SubLevelRemovalReason.REMOVED);
        }
        testSubLevel = null;
        if (slotBlocker != null) {
            // A world-resident blocker belongs to the world and is left in place.
            if (!blockerIsWorldResident && !slotBlocker.isRemoved()
                    && SubLevelContainer.getContainer(slotBlocker.getLevel()) instanceof ServerSubLevelContainer c) {
                c.removeSubLevel(slotBlocker, SubLevelRemovalReason.REMOVED);
            }
            slotBlocker = null;
        }
        if (testPortal != null) {
            testPortal.discard();
            testPortal = null;
        }
        if (testPortalB != null) {
            testPortalB.discard();
            testPortalB = null;
        }
        // Frame portals are discarded first and the list is cleared afterwards, so the loop never
        // changes the list while iterating it.
        for (Portal framePortal : extraFramePortals) {
            framePortal.discard();
        }
        extraFramePortals.clear();
        // Stands are discarded before the probe fields are nulled, because the helpers reach the
        // stands through the probes.
        discardRider(bowRider);
        discardRider(sternRider);
        bowRider = null;
        sternRider = null;
        discardLurker(originLurker);
        discardLurker(destLurker);
        originLurker = null;
        destLurker = null;
        if (anchorObserver != null) {
            anchorObserver.discard();
            anchorObserver = null;
        }
    }

    /**
     * Accepts a null probe or a probe without a stand and does nothing in that case.
     */
    private static void discardLurker(WrongSideProbe lurker) {
        if (lurker != null && lurker.stand != null) {
            lurker.stand.discard();
        }
    }

    /**
     * Same null handling as discardLurker, for rider probes.
     */
    private static void discardRider(RiderProbe rider) {
        if (rider != null && rider.stand != null) {
            rider.stand.discard();
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale is; for example
     * 12.34 becomes "12.3".
     */
    private static String format(double d) {
        return String.format(Locale.ROOT, "%.1f", d);
    }
}
