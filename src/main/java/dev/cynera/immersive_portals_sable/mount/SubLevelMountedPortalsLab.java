/*
 * Builds a test rig for sub-level-mounted portals through server commands. stage places a deck and
 * obsidian frame in the world and assembles them into one Sable sub-level. It then either lights a
 * nether portal in the frame or spawns a plain Portal in plot space. go stores a local drift
 * direction, which onPostPhysicsTick turns into the body's velocity after every physics tick.
 * clear tears everything down. All state is held in static fields shared by these commands, so
 * only one rig is tracked at a time. An optional environment variable stages the rig
 * automatically.
 */
package dev.cynera.immersive_portals_sable.mount;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.peripheral.portal_generation.IntrinsicPortalGeneration;

// Dev test rig for sub-level-mounted portals:
//   /cynera mount stage        - same as 'stage same'.
//   /cynera mount stage same   - builds a 7x7 deck plus a 4x5 obsidian frame
//                                  10 blocks ahead, assembles it as one sub-level
//                                  and mounts a plain portal in the frame whose
//                                  destination is 30 blocks above it.
//   /cynera mount stage nether - the same rig, but the frame is lit as a
//                                  nether portal instead.
//   /cynera mount go [speed]   - drifts the sub-level sideways at speed b/s
//                                  (default 2).
//   /cynera mount stop         - halts the drift.
//   /cynera mount clear        - tears the rig down and teleports you back.
public final class SubLevelMountedPortalsLab {
    /**
     * Picked by the stage subcommand; the bare 'stage' uses SAME.
     */
    private enum Mode { SAME, NETHER }

    private static final double DEFAULT_SPEED = 2.0;

    /**
     * Id of the single tracked rig, or null when there is none. findSubLevel resolves it across
     * all server levels.
     */
    private static UUID subLevelId;
    /**
     * UUIDs of Portal entities spawned by SAME mode, which clearRig discards. A portal lit in
     * NETHER mode is not recorded here.
     */
    private static final List<UUID> extraPortalIds = new ArrayList<>();
    /**
     * Unit drift direction in the sub-level's local frame, or null until 'go' runs or after
     * clearRig.
     */
    private static Vector3d localDrift;
    private static double driftSpeed = DEFAULT_SPEED;
    private static boolean drifting;
    /**
     * Set by stage and read by clear to return the player. clear resets both fields.
     */
    private static Vec3 returnPos;
    private static ResourceKey<Level> returnDim;

    /**
     * When this variable is set, a value of "nether" (case-insensitive) stages nether mode and any
     * other value stages same mode.
     */
    private static final String ENV_AUTO = "CYNERA_MOUNT_LAB_AUTO";

    private SubLevelMountedPortalsLab() {
    }

    /**
     * Decremented only on ticks with at least one player online. autoDone makes the trigger
     * one-shot even when staging throws.
     */
    private static int autoCountdown = 200;
    private static boolean autoDone;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SubLevelMountedPortalsLab::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(SubLevelMountedPortalsLab::onPostPhysicsTick);
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] dev run detected - "
                + "'/cynera mount stage' is available to test a portal mounted on a vehicle.");
        // One-shot trigger: about 200 server ticks after a player is online, stage
        // the rig and stand the first player on the deck.
        if (System.getenv(ENV_AUTO) != null) {
            // Only the auto trigger is conditional; the commands and the drift listener are always
            // registered.
            NeoForge.EVENT_BUS.addListener(SubLevelMountedPortalsLab::onAutoTick);
        }
    }

    private static void onAutoTick(ServerTickEvent.Post event) {
        if (autoDone || event.getServer().getPlayerList().getPlayers().isEmpty()) {
            return;
        }
        // Starting from 200, the first 199 qualifying ticks decrement to 199..1 and return. The
        // 200th reaches 0 and stages.
        if (--autoCountdown > 0) {
            return;
        }
        // Set before staging, so a failure is logged once and never retried.
        autoDone = true;
        var player = event.getServer().getPlayerList().getPlayers().getFirst();
        try {
            // Level 2 meets the command's requires check, so the dispatched command passes it.
            var source = player.createCommandSourceStack().withPermission(2);
            String stage = "nether".equalsIgnoreCase(System.getenv(ENV_AUTO)) ? "nether" : "same";
            event.getServer().getCommands().performPrefixedCommand(source, "cynera mount stage " + stage);
            // Stage runs synchronously, so the new plot bounds are readable now:
            // put the player above the plot's min corner, mapped to world space.
            var subLevel = findSubLevel(event.getServer());
            // If staging failed, no rig id is set, this is null and the player stays where they
            // are.
            if (subLevel != null) {
                // X and Z are the centre of the plot box's min-corner block, and Y is one block
                // above its top. The logical pose maps this point into world space.
                Vec3 deck = subLevel.logicalPose().transformPosition(new Vec3(
                        subLevel.getPlot().getBoundingBox().minX() + 0.5,
                        subLevel.getPlot().getBoundingBox().maxY() + 1.0,
                        subLevel.getPlot().getBoundingBox().minZ() + 0.5));
                player.teleportTo(deck.x, deck.y, deck.z);
            }
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT AUTO: staged '{}' and stood the player on the deck - "
                    + "the mounted portal should be on screen now; watch for stalls.", stage);
        } catch (Exception exception) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT AUTO failed", exception);
        }
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every branch sits under a permission-2 check. 'go' takes an optional speed limited to
        // 0.1..20 blocks per second.
        event.getDispatcher().register(Commands.literal("cynera")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("mount")
                        .then(Commands.literal("stage")
                                .executes(context -> stage(context, Mode.SAME))
                                .then(Commands.literal("same")
                                        .executes(context -> stage(context, Mode.SAME)))
                                .then(Commands.literal("nether")
                                        .executes(context -> stage(context, Mode.NETHER))))
                        .then(Commands.literal("go")
                                .executes(context -> go(context, DEFAULT_SPEED))
                                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.1, 20.0))
                                        .executes(context -> go(context,
                                                DoubleArgumentType.getDouble(context, "speed")))))
                        .then(Commands.literal("stop")
                                .executes(SubLevelMountedPortalsLab::stop))
                        .then(Commands.literal("clear")
                                .executes(SubLevelMountedPortalsLab::clear))));
    }

    private static int stage(CommandContext<CommandSourceStack> context, Mode mode)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        // Throws a syntax exception for non-player sources, so only players can stage.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        clearRig(source.getServer()); // idempotent re-stage

        var facing = player.getDirection();
        // Deck and frame are laid out along the player's horizontal facing (fwd) and its clockwise
        // neighbour (right).
        Vec3i fwd = facing.getNormal();
        Vec3i right = facing.getClockWise().getNormal();

        // Deck centre 10 blocks ahead at the player's feet height.
        BlockPos deckCentre = player.blockPosition().relative(facing, 10);
        List<BlockPos> blocks = new ArrayList<>();
        // The frame's bottom row is at deck height +1, so the lowest interior cell is +2.
        BlockPos fireWorld = deckCentre.offset(0, 2, 0); // first portal cell (feet level)
        // The interior spans u=0..1, so its centre is half a block toward right from the deck
        // block's centre. Vertically it fills blocks +2..+4, spanning heights +2 to +5, which puts
        // its centre at +3.5.
        Vec3 portalCentreWorld = new Vec3(
                deckCentre.getX() + 0.5 + right.getX() * 0.5,
                deckCentre.getY() + 3.5,
                deckCentre.getZ() + 0.5 + right.getZ() * 0.5);

        // The check runs before any block is set, so a failure leaves the world untouched and no
        // sub-level is made.
        if (!buildDeckAndFrame(level, deckCentre, right, fwd, blocks)) {
            source.sendFailure(Component.literal("No room - stand in open air facing empty space."));
            return 0;
        }

        // Assemble deck and frame as one sub-level; the portal is added afterwards.
        ServerSubLevel subLevel = SubLevelAssemblyHelper.assembleBlocks(level, deckCentre, blocks, boundsOf(blocks));
        if (subLevel == null) {
            source.sendFailure(Component.literal("Sable could not assemble the deck."));
            return 0;
        }
        // Recorded before the portal is placed, so a later clearRig can remove the sub-level even
        // if portal setup does nothing.
        subLevelId = subLevel.getUniqueId();
        subLevel.setName("mount-lab");
        // The logical pose maps plot coordinates to world coordinates. Its inverse transforms
        // below carry world positions into the plot.
        var pose = subLevel.logicalPose();

        if (mode == Mode.NETHER) {
            // Light the frame's first interior cell, mapped into plot space.
            BlockPos firePlot = BlockPos.containing(
                    pose.transformPositionInverse(Vec3.atCenterOf(fireWorld)));
            // If lighting fails, the rig is still recorded and reported staged, so 'clear' still
            // removes it.
            boolean lit = IntrinsicPortalGeneration.onFireLitOnObsidian(level, firePlot, player);
            if (!lit) {
                source.sendFailure(Component.literal(
                        "Nether portal did not light (check netherPortalMode); the frame is built - "
                                + "try again or use 'stage same'."));
            }
        } else {
            // Same-dimension rig: one mounted portal pointing 30 blocks above itself.
            spawnPlainMountedPortal(level, pose, portalCentreWorld, right, portalCentreWorld.add(0, 30, 0));
        }

        // Recorded only after a rig exists, so 'clear' returns the player to where this stage ran.
        returnPos = player.position();
        returnDim = level.dimension();
        source.sendSuccess(() -> Component.literal("Mounted-portal rig staged ("
                + mode.name().toLowerCase(Locale.ROOT) + "). The portal is in the frame "
                + "10 blocks ahead. Run '/cynera mount go' to drift it sideways and watch the window "
                + "follow; walk through it to test the teleport; 'clear' to tidy up."), true);
        return 1;
    }

    // Flat deck with a 3-radius skirt and a 4-wide x 5-tall obsidian ring
    // (interior 2x3) standing on it, all recorded as sub-level blocks.
    private static boolean buildDeckAndFrame(ServerLevel level, BlockPos centre,
                                             Vec3i right, Vec3i fwd, List<BlockPos> out) {
        // Volume must be empty or replaceable: abort rather than overwrite blocks.
        for (int du = -3; du <= 3; du++) {
            for (int dw = -3; dw <= 3; dw++) {
                for (int dy = 0; dy <= 6; dy++) {
                    BlockPos pos = centre.offset(right.getX() * du + fwd.getX() * dw,
                            dy, right.getZ() * du + fwd.getZ() * dw);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir() && !state.canBeReplaced()) {
                        return false;
                    }
                }
            }
        }
        // 7x7 oak deck.
        for (int du = -3; du <= 3; du++) {
            for (int dw = -3; dw <= 3; dw++) {
                BlockPos floor = centre.offset(right.getX() * du + fwd.getX() * dw,
                        0, right.getZ() * du + fwd.getZ() * dw);
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                out.add(floor);
            }
        }
        // 4x5 obsidian ring in the right/up plane through the centre, feet on deck.
        for (int u = -1; u <= 2; u++) {
            for (int v = 0; v <= 4; v++) {
                boolean interior = (u == 0 || u == 1) && (v >= 1 && v <= 3);
                if (interior) {
                    continue;
                }
                BlockPos pos = centre.offset(right.getX() * u, 1 + v, right.getZ() * u);
                level.setBlock(pos, Blocks.OBSIDIAN.defaultBlockState(), 3);
                out.add(pos);
            }
        }
        return true;
    }

    /**
     * Running min/max over the positions gives an inclusive box. It is only called with the
     * non-empty list from a successful build.
     */
    private static BoundingBox3i boundsOf(List<BlockPos> blocks) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : blocks) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }

    // A 2x3 plain portal standing in the frame, placed in plot space so it rides
    // the sub-level, leading to destWorld in the same dimension.
    private static void spawnPlainMountedPortal(ServerLevel level, Pose3dc pose,
                                                Vec3 portalCentreWorld, Vec3i right, Vec3 destWorld) {
        Portal portal = Portal.ENTITY_TYPE.create(level);
        // If the entity type yields nothing, no portal is spawned and no id is recorded.
        if (portal == null) {
            return;
        }
        Vec3 worldAxisW = new Vec3(right.getX(), 0, right.getZ());
        // The origin and both axes are mapped into plot space, so the portal's 2x3 opening matches
        // the frame's interior there.
        portal.setOriginPos(pose.transformPositionInverse(portalCentreWorld));
        portal.setOrientationAndSize(
                pose.transformNormalInverse(worldAxisW),
                pose.transformNormalInverse(new Vec3(0, 1, 0)),
                2, 3);
        portal.setDestinationDimension(level.dimension());
        // The destination stays a world position in the same dimension; it is not mapped into plot
        // space.
        portal.setDestination(destWorld);
        level.addFreshEntity(portal);
        extraPortalIds.add(portal.getUUID());
    }

    private static int go(CommandContext<CommandSourceStack> context, double speed) {
        CommandSourceStack source = context.getSource();
        ServerSubLevel subLevel = findSubLevel(source.getServer());
        if (subLevel == null) {
            source.sendFailure(Component.literal("No rig - run '/cynera mount stage' first."));
            return 0;
        }
        // World-horizontal -> sub-level-local, captured ONCE at drift start (the
        // local direction then stays fixed, like thrusters on the moving plot).
        var facing = sourceFacing(source);
        Vec3i right = facing.getClockWise().getNormal();
        Vec3 heading = new Vec3(right.getX(), 0, right.getZ());
        // The inverse orientation turns the world heading into the plot frame. For example, facing
        // north gives a right of east, which is world (1,0,0). Under an identity pose it stays
        // (1,0,0) locally.
        localDrift = subLevel.logicalPose().orientation()
                .transformInverse(new Vector3d(heading.x, heading.y, heading.z))
                .normalize();
        driftSpeed = speed;
        drifting = true;
        source.sendSuccess(() -> Component.literal("Drifting at " + speed
                + " blocks/s. Watch the window stay in its frame; '/cynera mount stop' to halt."), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> context) {
        // Only the flag changes; localDrift is kept, and 'go' recomputes it anyway.
        drifting = false;
        context.getSource().sendSuccess(() -> Component.literal("Drift off."), true);
        return 1;
    }

    // After each physics tick, hold the drift velocity on the rig's body.
    private static void onPostPhysicsTick(ForgeSablePostPhysicsTickEvent event) {
        // Does nothing until 'go' has run on a live rig.
        if (!drifting || subLevelId == null || localDrift == null) {
            return;
        }
        ServerLevel level = event.getPhysicsSystem().getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The rig is looked up only in the level of the physics system that fired the event.
        // Events from other levels return here.
        if (!(container != null && container.getSubLevel(subLevelId) instanceof ServerSubLevel subLevel)
                || subLevel.isRemoved()) {
            return;
        }
        Quaterniond orientation = subLevel.logicalPose().orientation();
        // The local drift is rotated back to world space by the current orientation, then scaled.
        // For example, local (1,0,0) at speed 2 with identity orientation gives (2,0,0).
        Vector3d target = orientation.transform(new Vector3d(localDrift)).mul(driftSpeed);
        RigidBodyHandle body = event.getPhysicsSystem().getPhysicsHandle(subLevel);
        Vector3d linear = body.getLinearVelocity(new Vector3d());
        Vector3d angular = body.getAngularVelocity(new Vector3d());
        // Overwrite linear (holds the heading) and cancel angular (holds the
        // orientation).
        body.addLinearAndAngularVelocity(target.sub(linear), angular.negate());
    }

    private static int clear(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        clearRig(source.getServer());
        // Send the player back to where the rig was staged.
        if (source.getEntity() instanceof ServerPlayer player
                && returnPos != null && returnDim != null) {
            ServerLevel home = source.getServer().getLevel(returnDim);
            if (home != null) {
                player.teleportTo(home, returnPos.x, returnPos.y, returnPos.z,
                        player.getYRot(), player.getXRot());
            }
        }
        // Cleared even when no teleport happened, so a second 'clear' does not move the player.
        returnPos = null;
        returnDim = null;
        source.sendSuccess(() -> Component.literal("Mounted-portal rig cleared."), true);
        return 1;
    }

    private static void clearRig(MinecraftServer server) {
        // Drift is stopped first, so no later physics tick pushes a body that is being removed.
        drifting = false;
        localDrift = null;
        ServerSubLevel subLevel = findSubLevel(server);
        if (subLevel != null && SubLevelContainer.getContainer(subLevel.getLevel())
                instanceof ServerSubLevelContainer c) {
            c.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        }
        subLevelId = null;
        // Discard the portals spawned for the same-dimension rig.
        for (ServerLevel level : server.getAllLevels()) {
            for (UUID portalId : extraPortalIds) {
                Entity portal = level.getEntity(portalId);
                if (portal != null) {
                    portal.discard();
                }
            }
        }
        extraPortalIds.clear();
    }

    private static Direction sourceFacing(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player
                ? player.getDirection()
                : Direction.NORTH;
    }

    /**
     * Returns null when there is no id, or when the sub-level is missing or removed in every
     * level. stage, go and clearRig treat this as "no rig".
     */
    private static ServerSubLevel findSubLevel(MinecraftServer server) {
        if (subLevelId == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container
                    && container.getSubLevel(subLevelId) instanceof ServerSubLevel subLevel
                    && !subLevel.isRemoved()) {
                return subLevel;
            }
        }
        return null;
    }
}
