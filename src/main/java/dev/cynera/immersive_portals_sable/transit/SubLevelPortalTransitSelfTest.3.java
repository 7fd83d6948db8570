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
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;

public final class SubLevelPortalTransitSelfTest {
    /**
     * Chooses where chainNetherExit goes next: true leads to advanceToCrossDim, false to
     * startLShapeLeg.
     */
    private static final boolean NETHER_ONLY;
    /**
     * phaseTicks is reset to 0 when this leg starts and is incremented once per tickChainNether
     * call; the leg times out after 800 calls.
     */
    private static Phase phase;
    private static int phaseTicks;
    private static boolean chainNetherPassed;
    /**
     * Latches after the first start, so a second startChainNetherLeg call only exits and never
     * stages the rig again.
     */
    private static boolean chainNetherRan;
    /**
     * Latches once the hull is found in the Nether container; after that, the hull's absence there
     * is a failure rather than "not yet transferred".
     */
    private static boolean chainNetherTransferred;
    /**
     * This flag and the next one are latched by the debug probes in tickChainNether, and both must
     * be true for a PASS.
     */
    private static boolean chainNetherSawChainedSwap;
    private static boolean chainNetherSawCrossDimMirror;
    /**
     * Starts at Double.MAX_VALUE so the first Math.min sample replaces it; it is reported in the
     * final log line.
     */
    private static double chainNetherLowestY;
    /**
     * Counts only the ticks after the hull passes frame B's destination x; the verdict waits for
     * 60 of them.
     */
    private static int chainNetherSettleTicks;
    /**
     * Nether-side reference point: it is frame A's destination and the origin of the Nether floor,
     * frame B and the pad; tickChainNether fails if it is null.
     */
    private static Vec3 chainNetherAnchor;
    /**
     * Maps each dimension to the block positions the rig set there, so chainNetherCleanupRig can
     * turn them back to air.
     */
    private static final Map<ResourceKey<Level>, List<BlockPos>> chainNetherPlacedBlocks;
    private static ServerSubLevel testSubLevel;
    private static Portal testPortal;
    private static Portal testPortalB;
    /**
     * Collects the companion portals that completeBiWayBiFacedPortal creates; the staging log
     * expects 8 entities in total, which is the two frames plus six companions.
     */
    private static final List<Portal> extraFramePortals;
    private static Vec3 siteOrigin;

    /**
     * Names the test legs; phase holds the current one, and this code enters and reads only
     * CHAIN_NETHER.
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
        return pos.x > siteOrigin.x + 24.0 - 9.0 && pos.z > siteOrigin.z + 64.5 + -5.0;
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
            format(2.0)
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
            180.0,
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
                anchor.x() + 24.0 + 12.0,
                anchor.y() + 10.0,
                anchor.z() + 48.0 + 24.0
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
                for (int dz = 0; dz < 11; dz++) {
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
                        base.getX(), base.getY(), base.getZ(), base.getX() + 3 - 1, base.getY() + 2 - 1, base.getZ() + 11 - 1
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
                new Vec3(base.getX() + 1.5, base.getY(), base.getZ() + 16.5),
                Level.NETHER,
                anchor
            );
        // Frame B stands 2 blocks past frame A's arrival point, so the 11-long hull's bow reaches
        // it while its stern is still in the overworld.
        testPortalB =
            spawnChainNetherFrame(
                nether,
                new Vec3(anchor.x(), anchor.y(), anchor.z() + 2.0),
                Level.NETHER,
                new Vec3(anchor.x() + 24.0, anchor.y(), anchor.z() + 48.0)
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
            .addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, 6.0), new Vector3d());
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
            body.addLinearAndAngularVelocity(new Vector3d(0.0, linear.y, 6.0).sub(linear), angular.negate());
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
        if (++phaseTicks > 800) {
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
            boolean pastB = pos.x > chainNetherAnchor.x() + 24.0 - 9.0;
            if (!pastB) {
                // Cruise is held only before frame B; after that the hull coasts toward the pad
                // wall and settles.
                holdChainNetherCruise(transferred);
                return;
            }
            if (++chainNetherSettleTicks < 60) {
                return;
            }
            // Resting means the lowest corner lies strictly between 1.5 below and 3 above the pad
            // floor top: 178.5 to 183 when that top is 180.
            boolean resting = minY > netherFloorTop - 1.5 && minY < netherFloorTop + 3.0;
            // Arrival needs x within 8 of frame B's destination and z past destination z - 8.
            boolean atDestination = Math.abs(pos.x - (chainNetherAnchor.x() + 24.0)) < 8.0 && pos.z > chainNetherAnchor.z() + 48.0 - 8.0;
            chainNetherPassed = resting && atDestination && chainNetherSawChainedSwap && chainNetherSawCrossDimMirror;
            // When the check fails, the reported reason follows a fixed order: position first,
            // then resting, then the swap probe, then the mirror probe.
            String verdict = chainNetherPassed
                ? "PASS"
                : !atDestination
                    ? "FAIL (wrong arrival position)"
                    : !resting ? "FAIL (not resting on the arrival pad)" : !chainNetherSawChainedSwap ? "FAIL (no chained swap region ever engaged)" : "FAIL (no cross-dimension mirror body ever stood in the Nether)";
            String message = "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: cross-dimension chain {} - vehicle at ({}, {}, {}), min corner y {} (pad floor top {}), lowest during crossing {}, chained swap seen {}, cross-dim mirror seen {}.";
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
}
