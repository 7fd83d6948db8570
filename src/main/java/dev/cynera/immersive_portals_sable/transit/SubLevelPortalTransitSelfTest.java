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

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;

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
}
