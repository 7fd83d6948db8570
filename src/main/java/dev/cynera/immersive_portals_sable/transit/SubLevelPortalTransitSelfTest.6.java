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
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2i;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;

public final class SubLevelPortalTransitSelfTest {
    /**
     * When set, the chain-nether leg runs before the cross-dimension leg.
     */
    private static final boolean NETHER_ONLY;

    /**
     * The current leg of the test; wherever a leg starts, phase and phaseTicks are set together.
     */
    private enum Phase {
        WAITING,
        SAME_DIM,
        SAME_DIM_RIDERS,
        CHAIN,
        CHAIN_FAST, CHAIN_NETHER, LSHAPE, INTERACTION, ANCHOR_RELOAD, RIDE, CROSS_DIM, CROSS_DIM_RELOCATED, BREAKOFF, SLOWPASS, REAL_NETHER, DONE,
    }

    private static Phase phase;
    /**
     * Ticks spent in the current phase; reset to 0 on each phase change, and the ride leg fails
     * once it passes 800.
     */
    private static int phaseTicks;
    /**
     * Whether the chain-nether leg has already run.
     */
    private static boolean chainNetherRan;
    private static ServerSubLevel testSubLevel;
    private static Portal testPortal;
    /**
     * The other frame portals of a 2-way rig.
     */
    private static final List<Portal> extraFramePortals;
    /**
     * World-space corner of the test site; the hull, portal, riders, lurkers and cross-dimension
     * destination are all placed at offsets from it.
     */
    private static Vec3 siteOrigin;
    /**
     * The vehicle occupying the blocked Nether slot, or null when only an occupancy
     * bit blocks it.
     */
    private static ServerSubLevel slotBlocker;
    /**
     * startRelocationLeg sets this true whenever it finds or stages a blocker, so blockerBitStaged
     * alone tells whether the held bit is one this test added.
     */
    private static boolean blockerIsWorldResident;
    /**
     * The blocked destination slot.
     */
    private static int blockedSlotX;
    /**
     * Slot coordinates are relative to the Nether container's origin, so releaseStagedBlockerBit
     * can compute the same occupancy index again later.
     */
    private static int blockedSlotZ;
    /**
     * Armor stands standing on the deck of the test vehicle.
     */
    private static RiderProbe bowRider;
    private static RiderProbe sternRider;
    /**
     * Interaction leg state: the wait ticks, the client driver's action id and its
     * recorded outcome.
     */
    private static int interactWait;
    /**
     * Zero means no client action is in flight; awaitThen stores the id returned by the start
     * action and resets it to zero once the outcome arrives.
     */
    private static long interactActionId;
    private static SubLevelInteractionSelfTestClient.Outcome interactOutcome;
    private static ServerPlayer interactPlayer;
    private static Vec3 playerReturnPos;
    private static GameType playerPreviousGameType;
    /**
     * The player's main-hand item before the leg; restored when the leg ends.
     */
    private static ItemStack playerPreviousHand;

    /**
     * Ride leg state: a player riding the cruising vehicle through the portal, with
     * the largest single-tick displacement seen on the way.
     */
    private static int rideStep;
    private static int rideWait;
    private static boolean ridePassed;
    private static ServerPlayer ridePlayer;
    private static Vec3 rideReturnPos;
    private static Vec3 rideLastPos;
    /**
     * Largest jump in blocks between two sampled ticks; a value over 100 is flagged as a launch
     * suspect in the ride verdict.
     */
    private static double rideMaxTickDelta;
    private static WrongSideProbe originLurker;
    private static WrongSideProbe destLurker;
    private static boolean wrongSideSpawned;
    /**
     * True while this test holds a staged occupancy bit in the blocked Nether slot.
     */
    private static boolean blockerBitStaged;

    /**
     * An armor stand dropped behind a portal frame; it must fall freely.
     */
    private static final class WrongSideProbe {
        ArmorStand stand;
        String name;
        double spawnX;
        double spawnY;
        double spawnZ;
        /**
         * Set once a wrong-side check fails; caughtWhy then holds the reason, and later checks
         * skip this probe.
         */
        boolean caught;
        String caughtWhy;
    }

    /**
     * An armor stand standing on the deck of the test vehicle.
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
        startLeg(overworld, nether.dimension(), new Vec3(siteOrigin.x + 10.0, 180.0, siteOrigin.z));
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
        startLeg(overworld, nether.dimension(), new Vec3(siteOrigin.x + 10.0, 180.0, siteOrigin.z));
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
        destLurker = spawnWrongSideLurker(level, "destination-back", siteOrigin.x + 10.0, siteOrigin.y + -1.0 + 3.2, siteOrigin.z + 64.0 - 2.0);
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
        if (probe.stand.getY() < probe.spawnY - (double) 6.0F) {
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

}
