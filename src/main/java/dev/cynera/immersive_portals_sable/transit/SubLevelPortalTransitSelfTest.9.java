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
package dev.cynera.immersive_portals_sable.transit;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.custom_portal_gen.PortalGenInfo;
import qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import qouteall.imm_ptl.core.portal.nether_portal.NetherPortalEntity;

public final class SubLevelPortalTransitSelfTest {
    private static boolean realNetherHolding;
    /**
     * Current stage; it moves to REAL_NETHER only after the rig and vehicle were staged without
     * error.
     */
    private static Phase phase = Phase.WAITING;
    /**
     * Ticks spent in the current phase. In the real-nether leg it counts only pre-transfer ticks
     * and drives the periodic log, the audits and the 400-tick timeout.
     */
    private static int phaseTicks;
    private static boolean realNetherPassed;
    private static boolean realNetherRan;
    private static boolean realNetherTransferred;
    /**
     * Lowest hull corner y seen after the transfer. It starts at Double.MAX_VALUE so the first
     * sample always replaces it.
     */
    private static double realNetherLowestY;
    /**
     * Ticks since the vehicle first appeared in the Nether. The verdict falls on tick 100, and
     * later ticks go to the fake-side build.
     */
    private static int realNetherSettleTicks;
    /**
     * Base corner of the real-nether rig. It starts 48 blocks west of siteOrigin and is pushed
     * further west while its footprint overlaps portal works.
     */
    private static Vec3 realNetherSite;
    /**
     * Portal entities produced by generateBiWayBiFacedPortal for the real-nether leg.
     */
    private static final List<Portal> realNetherCluster = new ArrayList<>();
    private static boolean fakeSideBuildPassed;
    private static int realNetherBuildStep;
    private static int realNetherBuildWait;
    private static int realNetherBuildRetries;
    private static int realNetherBuildTicks;
    private static long realNetherBuildAuditId;
    private static int realNetherAmbientBefore;
    private static String realNetherPlaceFailures;
    private static final List<BlockPos> realNetherBuildTargets = new ArrayList<>();
    /**
     * Vehicle under test, shared by the slow-pass and real-nether helpers. It is null when
     * assembly returned null.
     */
    private static ServerSubLevel testSubLevel;
    private static Vec3 siteOrigin;
    private static boolean slowpassScaledRan;
    /**
     * Per-check flags of the slow-pass run in progress. finishSlowpass copies them into
     * slowpassPlain or slowpassScaledResults, depending on the run.
     */
    private static final boolean[] slowpassRun = new boolean[4];
    private static final boolean[] slowpassPlain = new boolean[4];
    private static final boolean[] slowpassScaledResults = new boolean[4];
    /**
     * Exactly 1.0 marks the plain slow-pass run; any other value marks the scaled run.
     */
    private static double slowpassScale;
    /**
     * World z of the portal plane, which the corner tests measure against.
     */
    private static double slowpassPlaneZ;
    private static Portal slowpassReversePortal;

    /** The stage the self-test is currently in. */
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
                    probeBase.getX() + 7.0, probeBase.getY() + 7.0, probeBase.getZ() + 12 + 4.0);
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
        int frameZ = base.getZ() + 12;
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
                new BlockPos(Math.floorDiv(owFrameBase.getX(), 8), 170, Math.floorDiv(frameZ, 8)));
        // Arrival floor with a back wall on the nether side.
        for (int x = nFrameBase.getX() - 5; x <= nFrameBase.getX() + 5; x++) {
            for (int z = nFrameBase.getZ() - 10; z <= nFrameBase.getZ() + 24; z++) {
                BlockPos pos = new BlockPos(x, 169, z);
                nether.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), 3);
                nPlaced.add(pos);
            }
            for (int y = 170; y <= 172; y++) {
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
        int halfWidth = 2;
        for (int w = -3; w <= 3; w++) {
            for (int h = -1; h <= 4; h++) {
                BlockPos pos = base.relative(widthDir, w).above(h);
                // Edge columns and the rows below and above the opening form the obsidian ring.
                // Every other position is set to air and returned as the portal area.
                boolean ring = w == -3 || w == 3 || h == -1 || h == 4;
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
        double netherFloorTop = 170.0;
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
                if (minY < originFloorTop - 1.5) {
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
                        + format(realNetherSite.z + 12.0 + 0.5) + ")");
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
        if (++realNetherSettleTicks < 100) {
            return;
        }
        if (realNetherSettleTicks == 100) {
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
}
