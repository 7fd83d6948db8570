package dev.cynera.immersive_portals_sable.transit;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.joml.Vector3d;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * The vehicle-transport test rig: <b>{@code /cynera transit stage}</b> builds a 9x9 deck vehicle
 * (oak-plank pad with a gold bow row, a spruce rail with glowstone corners and a row of chests)
 * ahead of the player, assembles it into a Sable sub-level, stages portals in front of it
 * according to the chosen mode, and teleports the player onto the deck.
 *
 * <p>{@code /cynera transit go [speed]} cruises the deck forward, {@code stop} releases it,
 * {@code clear} removes the rig, {@code purge} removes every rig in all dimensions and
 * {@code reanchor} clears the crossing anchors of the nearest sub-level.
 */
public final class SubLevelPortalTransitLab {
    private SubLevelPortalTransitLab() {
    }

    private static final double DEFAULT_SPEED = 3.0;
    private static final String ENV_AUTO = "CYNERA_TRANSIT_LAB_AUTO";

    /** Deck tag/name so {@code purge} can find rig decks even when their handles were lost. */
    private static final String RIG_NAME = "transit-lab";

    /** Ticks to wait, once a player is online, before the auto rig stages. */
    private static int autoCountdown = 200;
    private static boolean autoDone;

    private static final int DECK_RADIUS = 4; // 9x9
    private static final int DECK_AHEAD = 8;  // blocks from the player to the deck centre
    private static final int DECK_HEIGHT = 6;
    private static final int PORTAL_AHEAD = 24;
    private static final double PORTAL_SIZE = 16.0;

    /** How far past frame A its destination lies in chain mode. */
    private static final double CHAIN_STAGE_A_JUMP = 40.0;
    /** Gap between frame A's arrival point and frame B in chain mode. */
    private static final double CHAIN_STAGE_GAP = 3.0;

    /** Inner width of the real-nether obsidian frame. */
    private static final int REAL_NETHER_INNER_WIDTH = 13;
    /** The real-nether frame's interior height (the float mode supplies its own). */
    private static final int REAL_NETHER_INNER_HEIGHT = dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat.isEnabled() ? dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat.frameInnerHeight() : 8;
    /** Nether Y at which the real-nether frame site search starts. */
    private static final int REAL_NETHER_FRAME_Y = 170;

    /** The rig this mod staged last - everything {@code clear} tears down, and only this. */
    private static UUID subLevelId;
    private static final List<UUID> portalIds = new ArrayList<>();

    /** Every frame block the rig placed, per dimension, so {@code clear} can remove them. */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, List<BlockPos>> placedFrameBlocks = new java.util.HashMap<>();

    /** {@code localForward} is cached at {@code go} time: sub-level-local, so rotation-stable. */
    private static Vector3d localForward;
    private static double cruiseSpeed = DEFAULT_SPEED;
    private static boolean cruising;
    /** When set, the cruise leaves the deck's linear Y velocity alone. */
    private static boolean cruiseVerticalFree;

    /** Player anchor, remembered so {@code clear} can step the player home. */
    private static net.minecraft.world.phys.Vec3 returnPos;
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> returnDim;

    /** Geometry of the last real-nether stage, shared with the other transit modes. */
    static Direction stagedFacing;
    static Vec3 stagedOverworldCentre;
    static Vec3 stagedNetherCentre;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SubLevelPortalTransitLab::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(SubLevelPortalTransitLab::onPostPhysicsTick);
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] dev run detected - '/cynera transit stage' is available to fly a test vehicle through a portal.");
        if (System.getenv(ENV_AUTO) != null) {
            NeoForge.EVENT_BUS.addListener(SubLevelPortalTransitLab::onAutoTick);
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] {} is set - the rig will stage and cruise itself shortly after you join.", ENV_AUTO);
        }
    }

    /** Number of reverse hops the auto shuttle flies after the first crossing. */
    private static final String ENV_AUTO_HOPS = "CYNERA_TRANSIT_LAB_AUTO_HOPS";
    /** When set, the auto shuttle issues a {@code save-all flush} between hops. */
    private static final String ENV_AUTO_SAVE = "CYNERA_TRANSIT_LAB_AUTO_SAVE";
    private static int autoHopsLeft = -1;
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> autoLastDim;
    /** 0 cruising / 1 arrived-cooldown / 2 flush-pause / 3 settle-at-destination / 4 done. */
    private static int autoPhase;
    private static int autoPhaseTicks;
    /**
     * While set, the shuttle re-aims {@code localForward} at the nearest cross-dimension portal
     * every ten ticks.
     */
    private static boolean autoHoming;

    private static void onAutoShuttleTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        if (autoHopsLeft < 0) {
            var raw = System.getenv(ENV_AUTO_HOPS);
            autoHopsLeft = raw == null ? 0 : Integer.parseInt(raw.trim());
        }
        ServerSubLevel sl = findSubLevel(event.getServer());
        if (sl == null) {
            return;
        }
        var dim = sl.getLevel().dimension();
        if (autoLastDim == null) {
            autoLastDim = dim;
            return;
        }
        if (dim != autoLastDim) {
            autoLastDim = dim;
            autoHoming = false;  // landed: homing stays off until the next reverse
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] AUTO shuttle: hull landed in {}; {} reverse hop(s) left.", dim.location(), autoHopsLeft);
            if (autoHopsLeft > 0 && autoPhase == 0) {
                autoPhase = 1;
                autoPhaseTicks = 60;  // pause before reversing
            } else if (autoHopsLeft <= 0 && autoPhase == 0) {
                autoPhase = 3;  // last hop: wait ~5s, then finish
                autoPhaseTicks = 100;
            }
            return;
        }
        if (autoPhase == 3 && --autoPhaseTicks <= 0) {
            autoPhase = 4;
            cruising = false;
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] AUTO shuttle: COMPLETE - every hop landed; closing the client.");
            if (FMLEnvironment.dist.isClient()) {
                net.minecraft.client.Minecraft.getInstance().execute(() ->
                        net.minecraft.client.Minecraft.getInstance().stop());
            }
            return;
        }
        if (autoPhase == 1 && --autoPhaseTicks <= 0) {
            cruising = false;
            if (System.getenv(ENV_AUTO_SAVE) != null) {
                // Optionally flush a save between hops.
                var src = event.getServer().createCommandSourceStack().withPermission(4);
                event.getServer().getCommands().performPrefixedCommand(src, "save-all flush");
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] AUTO shuttle: save-all flush issued between hops.");
            }
            autoPhase = 2;
            autoPhaseTicks = 60;
        } else if (autoPhase == 2 && --autoPhaseTicks <= 0) {
            autoHoming = true;
            aimAtNearestCrossDimensionPortal(sl, true);
            cruising = true;
            autoHopsLeft--;
            autoPhase = 0;
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] AUTO shuttle: reversing - homing on the nearest cross-dimension face from {}.", dim.location());
        } else if (autoPhase == 0 && autoHoming && cruising && event.getServer().getTickCount() % 10 == 0) {
            aimAtNearestCrossDimensionPortal(sl, event.getServer().getTickCount() % 100 == 0);
        }
    }

    /**
     * Re-aim {@code localForward} at the nearest valid portal within 160 blocks that leads to
     * another dimension. Within 4 blocks of its origin the current heading is kept.
     */
    private static void aimAtNearestCrossDimensionPortal(ServerSubLevel sl, boolean log) {
        var level = sl.getLevel();
        var p = sl.logicalPose().position();
        var hull = new net.minecraft.world.phys.Vec3(p.x, p.y, p.z);
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(hull, hull).inflate(160.0);
        qouteall.imm_ptl.core.portal.Portal best = null;
        double bestDist = Double.MAX_VALUE;
        for (var portal : level.getEntitiesOfClass(qouteall.imm_ptl.core.portal.Portal.class, box)) {
            if (portal.getDestDim() == level.dimension() || !portal.isPortalValid()) {
                continue;
            }
            double dist = portal.getOriginPos().distanceTo(hull);
            if (dist < bestDist) {
                bestDist = dist;
                best = portal;
            }
        }
        if (best == null) {
            if (log) {
                ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] AUTO shuttle: no cross-dimension portal within 160 blocks of the hull at {}.", hull);
            }
            return;
        }
        if (bestDist > 4.0) {
            var o = best.getOriginPos();
            var n = best.getNormal().normalize();
            double side = Math.signum(hull.subtract(o).dot(n));
            // While close to the plane, first line up on a point 12 blocks out on the hull's
            // side, then head for the portal origin.
            var waypoint = o.add(n.scale(12.0 * (side == 0 ? 1 : side)));
            var aim = hull.distanceTo(waypoint) > 3.0 && Math.abs(hull.subtract(o).dot(n)) < 10.0 ? waypoint : o;
            var world = aim.subtract(hull).normalize();
            localForward = sl.logicalPose().orientation().transformInverse(new Vector3d(world.x, world.y, world.z)).normalize();
        }
        if (log) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] AUTO shuttle: homing - hull at {} is {} blocks from portal {} ({} -> {}).", hull, String.format(java.util.Locale.ROOT, "%.1f", bestDist), best.getUUID(), level.dimension().location(), best.getDestDim().location());
        }
    }

    private static void onAutoTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        if (autoDone) {
            // Once staged, the float or shot mode drives the run; otherwise the shuttle does.
            if (dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat.isEnabled()) {
                dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat.tick(event.getServer());
            } else if (dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitShots.isEnabled()) {
                dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitShots.tick(event.getServer());
            } else {
                onAutoShuttleTick(event);
            }
            return;
        }
        var players = event.getServer().getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }
        if (--autoCountdown == 60 && (dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitShots.isEnabled()
                || dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat.isEnabled())) {
            // Shot and float modes prepare their stage a few seconds before staging.
            dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitShots.prepareStage(players.getFirst());
        }
        if (autoCountdown > 0) {
            return;
        }
        autoDone = true;
        var player = players.getFirst();
        try {
            var stack = player.createCommandSourceStack().withPermission(2);
            String mode = switch (String.valueOf(System.getenv(ENV_AUTO)).toLowerCase(java.util.Locale.ROOT)) {
                case "nether", "rotated", "2way", "realnether", "chain", "flush" -> System.getenv(ENV_AUTO).toLowerCase(java.util.Locale.ROOT);
                default -> "same";
            };
            event.getServer().getCommands().performPrefixedCommand(stack, "cynera transit purge");
            // Remove every leftover portal entity in the overworld and the Nether before staging.
            for (var dim : java.util.List.of("minecraft:overworld", "minecraft:the_nether")) {
                for (var type : java.util.List.of("imm_ptl:nether_portal", "imm_ptl:portal")) {
                    event.getServer().getCommands().performPrefixedCommand(stack, "execute in " + dim + " run kill @e[type=" + type + "]");
                }
            }
            event.getServer().getCommands().performPrefixedCommand(stack, "cynera transit stage " + mode);
            // Level the player's pitch, then fly.
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0f);
            event.getServer().getCommands().performPrefixedCommand(stack, "cynera transit go 2");
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] AUTO rig: staged and cruising - the portal should now be on screen.");
        } catch (Exception e) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] AUTO rig failed", e);
        }
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("cynera")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("transit")
                        .then(Commands.literal("stage")
                                .executes(ctx -> stage(ctx, StageMode.SAME))
                                .then(Commands.literal("same").executes(ctx -> stage(ctx, StageMode.SAME)))
                                .then(Commands.literal("rotated").executes(ctx -> stage(ctx, StageMode.ROTATED)))
                                .then(Commands.literal("nether").executes(ctx -> stage(ctx, StageMode.NETHER)))
                                .then(Commands.literal("2way").executes(ctx -> stage(ctx, StageMode.TWO_WAY)))
                                .then(Commands.literal("realnether").executes(ctx -> stage(ctx, StageMode.REAL_NETHER)))
                                .then(Commands.literal("chain").executes(ctx -> stage(ctx, StageMode.CHAIN)))
                                // A same-dimension frame pair dead against the deck's stern and
                                // bow faces, with the deck held still between them.
                                .then(Commands.literal("flush").executes(ctx -> stage(ctx, StageMode.FLUSH))))
                        .then(Commands.literal("go")
                                .executes(ctx -> go(ctx, DEFAULT_SPEED))
                                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.1, 20.0))
                                        .executes(ctx -> go(ctx, DoubleArgumentType.getDouble(ctx, "speed")))))
                        .then(Commands.literal("stop").executes(SubLevelPortalTransitLab::stop))
                        .then(Commands.literal("clear").executes(SubLevelPortalTransitLab::clear))
                        .then(Commands.literal("purge").executes(SubLevelPortalTransitLab::purge))
                        // Clears the crossing anchors of the nearest sub-level.
                        .then(Commands.literal("reanchor").executes(SubLevelPortalTransitLab::reanchor))));
    }

    private static int reanchor(CommandContext<CommandSourceStack> ctx) {
        var sl = nearestSubLevelTo(ctx.getSource());
        if (sl == null) {
            ctx.getSource().sendFailure(Component.literal("No sub-level found near you to re-anchor."));
            return 0;
        }
        SubLevelTransitAnchors.forgetAllAnchors(sl);
        ctx.getSource().sendSuccess(() -> Component.literal("Crossing anchors cleared for the nearest vehicle ("
                + sl.getUniqueId() + "). Its entered-from sides re-derive from its current position."), true);
        return 1;
    }

    /** The command source's nearest live sub-level, by pivot distance - lab rigs and ships alike. */
    private static ServerSubLevel nearestSubLevelTo(CommandSourceStack source) {
        if (!(source.getLevel() instanceof ServerLevel level)) {
            return null;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        ServerSubLevel best = null;
        double bestD2 = Double.MAX_VALUE;
        for (var candidate : container.getAllSubLevels()) {
            if (candidate instanceof ServerSubLevel sl && !sl.isRemoved()) {
                Vector3d pos = sl.logicalPose().position();
                double d2 = source.getPosition().distanceToSqr(pos.x, pos.y, pos.z);
                if (d2 < bestD2) {
                    bestD2 = d2;
                    best = sl;
                }
            }
        }
        return best;
    }

    private enum StageMode { SAME, NETHER, ROTATED, TWO_WAY, REAL_NETHER, CHAIN, FLUSH }

    private static int stage(CommandContext<CommandSourceStack> ctx, StageMode mode) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();

        // One rig at a time: tear down any previous one first.
        clearRig(source.getServer());

        Direction facing = player.getDirection();
        Vec3 forward = Vec3.atLowerCornerOf(facing.getNormal());
        BlockPos deckCentre = player.blockPosition().offset(facing.getStepX() * DECK_AHEAD, DECK_HEIGHT, facing.getStepZ() * DECK_AHEAD);

        List<BlockPos> blocks = new ArrayList<>();
        if (!collectDeckBlocks(level, deckCentre, facing, blocks)) {
            source.sendFailure(Component.literal(
                    "No room for the test deck - stand in open air (the rig needs a "
                            + (2 * DECK_RADIUS + 1) + "x" + (2 * DECK_RADIUS + 1) + "x2 clear box " + DECK_AHEAD + " blocks ahead of you and "
                            + DECK_HEIGHT + " up)."));
            return 0;
        }

        // Float and shot modes add their own parts to the deck before assembly.
        BoundingBox3i bounds = new BoundingBox3i(
                deckCentre.getX() - DECK_RADIUS, deckCentre.getY(), deckCentre.getZ() - DECK_RADIUS,
                deckCentre.getX() + DECK_RADIUS, deckCentre.getY() + 1, deckCentre.getZ() + DECK_RADIUS);
        if (dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat.isEnabled()) {
            dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat.addShipParts(
                    level, deckCentre, facing, blocks, bounds);
        } else if (dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitShots.isEnabled()) {
            dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitShots.addShipParts(
                    level, deckCentre, facing, blocks, bounds);
        }

        ServerSubLevel sl = dev.ryanhcode.sable.api.SubLevelAssemblyHelper
                .assembleBlocks(level, deckCentre, blocks, bounds);
        if (sl == null) {
            source.sendFailure(Component.literal("Sable could not assemble the test deck."));
            return 0;
        }
        subLevelId = sl.getUniqueId();
        sl.setName(RIG_NAME);

        if (mode == StageMode.REAL_NETHER) {
            stageRealNetherPortal(level, deckCentre, facing);
        } else if (mode == StageMode.FLUSH) {
            stageFlushPortals(level, deckCentre, forward);
        } else {
            spawnPortals(level, deckCentre, forward, mode);
        }

        if (mode == StageMode.FLUSH) {
            // Hold the deck still between the flush frames.
            localForward = new org.joml.Vector3d();
            cruiseSpeed = 0.0;
            cruising = true;
        }

        returnPos = player.position();
        returnDim = level.dimension();
        player.teleportTo(deckCentre.getX() + 0.5, deckCentre.getY() + 1.0, deckCentre.getZ() + 0.5);

        source.sendSuccess(() -> Component.literal(mode == StageMode.FLUSH
                ? "Flush rig staged: two connected two-faced frames sit dead against the deck's stern and bow faces, and the deck is station-held between them. Walk around to the far side of either frame: there must be no floating one-pixel hull outline on the pane and no invisible deck collision. '/cynera transit clear' to tidy up."
                : "Transit rig staged (" + mode.name().toLowerCase(java.util.Locale.ROOT)
                        + "). You are on the deck; the portal is " + PORTAL_AHEAD
                        + " blocks ahead. Run '/cynera transit go' to fly through (watch the portal plane sweep past you), '/cynera transit clear' to tidy up."), true);
        return 1;
    }

    /**
     * A 9x9 pad with a gold bow row, a perimeter rail with glowstone corners and a row of chests
     * along one side; false if any spot is occupied.
     */
    private static boolean collectDeckBlocks(ServerLevel level, BlockPos centre, Direction facing, List<BlockPos> out) {
        for (int dx = -DECK_RADIUS; dx <= DECK_RADIUS; dx++) {
            for (int dz = -DECK_RADIUS; dz <= DECK_RADIUS; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir() && !state.canBeReplaced()) {
                        return false;
                    }
                }
            }
        }
        for (int dx = -DECK_RADIUS; dx <= DECK_RADIUS; dx++) {
            for (int dz = -DECK_RADIUS; dz <= DECK_RADIUS; dz++) {
                BlockPos floor = centre.offset(dx, 0, dz);
                boolean bow = dx * facing.getStepX() + dz * facing.getStepZ() == DECK_RADIUS;
                level.setBlock(floor, (bow ? Blocks.GOLD_BLOCK : Blocks.OAK_PLANKS).defaultBlockState(), 3);
                out.add(floor);

                // Chests along one side, one block in from the rail.
                int along = dx * facing.getStepX() + dz * facing.getStepZ();
                int across = dx * facing.getStepZ() - dz * facing.getStepX();
                if (across == DECK_RADIUS - 1 && Math.abs(along) <= DECK_RADIUS - 1) {
                    BlockPos chest = centre.offset(dx, 1, dz);
                    level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
                    out.add(chest);
                }

                boolean edge = Math.abs(dx) == DECK_RADIUS || Math.abs(dz) == DECK_RADIUS;
                if (edge) {
                    BlockPos rim = centre.offset(dx, 1, dz);
                    // Glowstone marks the four corners.
                    boolean corner = Math.abs(dx) == DECK_RADIUS && Math.abs(dz) == DECK_RADIUS;
                    level.setBlock(rim, (corner ? Blocks.GLOWSTONE : Blocks.SPRUCE_PLANKS).defaultBlockState(), 3);
                    out.add(rim);
                }
            }
        }
        return true;
    }

    /**
     * Build an obsidian frame ahead of the deck and a matching one in the Nether, and link them
     * with Immersive Portals nether-portal entities and placeholder blocks.
     */
    private static void stageRealNetherPortal(ServerLevel level, BlockPos deckCentre, Direction facing) throws CommandSyntaxException {
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        if (nether == null) {
            throw new SimpleCommandExceptionType(Component.literal("This server has no Nether.")).create();
        }
        Direction widthDir = facing.getClockWise();
        BlockPos overworldBase = new BlockPos(
                deckCentre.getX() + facing.getStepX() * PORTAL_AHEAD,
                deckCentre.getY() - 3,
                deckCentre.getZ() + facing.getStepZ() * PORTAL_AHEAD);
        // Nether site: a carved cavern in deep mode, otherwise a clear spot searched from the
        // mapped position.
        BlockPos netherBase = SubLevelPortalTransitShots.deepNether()
                ? SubLevelPortalTransitShots.carveNetherCavern(nether,
                new BlockPos(Math.floorDiv(overworldBase.getX(), 8), 70,
                        Math.floorDiv(overworldBase.getZ(), 8) + 160),
                facing, widthDir)
                : virginNetherFrameBase(nether, new BlockPos(
                Math.floorDiv(overworldBase.getX(), 8), REAL_NETHER_FRAME_Y,
                Math.floorDiv(overworldBase.getZ(), 8)));

        java.util.Set<BlockPos> fromArea = buildFrame(level, overworldBase, widthDir, placedBlocksFor(level.dimension()));
        java.util.Set<BlockPos> toArea = buildFrame(nether, netherBase, widthDir, placedBlocksFor(Level.NETHER));
        qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape source =
                new qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape(fromArea, facing.getAxis());
        qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape destination =
                new qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape(toArea, facing.getAxis());

        qouteall.imm_ptl.core.portal.custom_portal_gen.PortalGenInfo info =
                new qouteall.imm_ptl.core.portal.custom_portal_gen.PortalGenInfo(
                        level.dimension(), Level.NETHER, source, destination);
        // Generate the bi-way bi-faced portal cluster and its placeholder blocks.
        qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity[] portals =
                info.generateBiWayBiFacedPortal(qouteall.imm_ptl.core.portal.nether_portal.NetherPortalEntity.ENTITY_TYPE);
        info.generatePlaceholderBlocks();
        for (var portal : portals) {
            portalIds.add(portal.getUUID());
            portal.addTag(RIG_NAME);
        }
        placedBlocksFor(level.dimension()).addAll(fromArea);
        placedBlocksFor(Level.NETHER).addAll(toArea);
        stagedFacing = facing;
        stagedOverworldCentre = new Vec3(
                overworldBase.getX() + 0.5, overworldBase.getY() + REAL_NETHER_INNER_HEIGHT / 2.0, overworldBase.getZ() + 0.5);
        stagedNetherCentre = new Vec3(
                netherBase.getX() + 0.5, netherBase.getY() + REAL_NETHER_INNER_HEIGHT / 2.0, netherBase.getZ() + 0.5);
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] realnether rig: lit-frame cluster staged - {} portal entities, overworld frame at {}, nether frame at {}.", portals.length, overworldBase, netherBase);
    }

    private static java.util.List<BlockPos> placedBlocksFor(ResourceKey<Level> dimension) {
        return placedFrameBlocks.computeIfAbsent(dimension, d -> new ArrayList<>());
    }

    /**
     * Find a Nether site for a disposable frame: start 160 blocks along +Z from the mapped spot and
     * step 64 blocks at a time until the site box holds no portal, no obsidian or placeholder
     * block and nothing but air.
     */
    static BlockPos virginNetherFrameBase(ServerLevel nether, BlockPos mapped) {
        BlockPos candidate = mapped.offset(0, 0, 160);
        for (int attempt = 0; attempt < 6; attempt++) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    candidate.getX() - 12.0, candidate.getY() - 3.0, candidate.getZ() - 14.0,
                    candidate.getX() + 12.0, candidate.getY() + 8.0, candidate.getZ() + 28.0);
            if (boxFreeOfPortalWorks(nether, box) && boxIsAllAir(nether, box)) {
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] nether rig site {} (mapped spot was {}; staged well clear so no real portal is ever built through).", candidate, mapped);
                return candidate;
            }
            candidate = candidate.offset(0, 0, 64);
        }
        return candidate;  // no clear site found: use the next step anyway
    }

    /** True when no portal entity and no portal-material block touches the site box. */
    static boolean boxFreeOfPortalWorks(ServerLevel level, net.minecraft.world.phys.AABB box) {
        for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
            if (entity instanceof qouteall.imm_ptl.core.portal.Portal
                    && box.contains(entity.position())) {
                return false;
            }
        }
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.OBSIDIAN) || state.getBlock() instanceof
                    qouteall.imm_ptl.core.portal.PortalPlaceholderBlock) {
                return false;
            }
        }
        return true;
    }

    private static boolean boxIsAllAir(ServerLevel level, net.minecraft.world.phys.AABB box) {
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!level.getBlockState(pos).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Build an obsidian ring around a {@code REAL_NETHER_INNER_WIDTH} x {@code REAL_NETHER_INNER_HEIGHT}
     * interior, clear the interior and return it.
     */
    private static java.util.Set<BlockPos> buildFrame(ServerLevel level, BlockPos base, Direction widthDir, List<BlockPos> placed) {
        java.util.Set<BlockPos> area = new HashSet<>();
        int halfWidth = REAL_NETHER_INNER_WIDTH / 2;
        for (int w = -(halfWidth + 1); w <= halfWidth + 1; w++) {
            for (int h = -1; h <= REAL_NETHER_INNER_HEIGHT; h++) {
                BlockPos pos = base.relative(widthDir, w).above(h);
                boolean ring = w == -(halfWidth + 1) || w == halfWidth + 1
                        || h == -1 || h == REAL_NETHER_INNER_HEIGHT;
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

    private static void spawnPortals(ServerLevel level, BlockPos deckCentre, Vec3 forward, StageMode mode) {
        Vec3 portalPos = new Vec3(
                deckCentre.getX() + 0.5 + forward.x * PORTAL_AHEAD,
                deckCentre.getY() + 4.0,
                deckCentre.getZ() + 0.5 + forward.z * PORTAL_AHEAD);

        // NETHER sends the deck to the Nether; every other mode stays in this dimension.
        net.minecraft.resources.ResourceKey<Level> destDim = mode == StageMode.NETHER ? Level.NETHER : level.dimension();
        Vec3 destPos = mode == StageMode.NETHER
                ? new Vec3(portalPos.x, 180.0, portalPos.z)
                // CHAIN: the destination lies in line, CHAIN_STAGE_A_JUMP ahead of frame A.
                : mode == StageMode.CHAIN
                ? portalPos.add(forward.scale(CHAIN_STAGE_A_JUMP))
                // Otherwise: 64 blocks ahead and 80 up.
                : portalPos.add(forward.scale(PORTAL_SIZE * 4)).add(0.0, 80.0, 0.0);
        Portal portal = Portal.ENTITY_TYPE.create(level);
        if (portal == null) {
            return;
        }
        portal.setOriginPos(portalPos);
        portal.setDestinationDimension(destDim);
        portal.setDestination(destPos);
        portal.setOrientationAndSize(new Vec3(-forward.z, 0.0, forward.x), new Vec3(0.0, 1.0, 0.0), PORTAL_SIZE, PORTAL_SIZE);
        if (mode == StageMode.ROTATED) {
            // Turn the destination 90 degrees about the vertical axis.
            portal.setRotationTransformationD(DQuaternion
                    .rotationByDegrees(new Vec3(0.0, 1.0, 0.0), 90.0));
        }
        level.addFreshEntity(portal);
        portalIds.add(portal.getUUID());

        if (mode == StageMode.TWO_WAY || mode == StageMode.CHAIN) {
            List<Portal> spawned = new ArrayList<>();
            PortalManipulation.completeBiWayBiFacedPortal(portal, p -> {
            }, spawned::add, Portal.ENTITY_TYPE);
            for (Portal companion : spawned) {
                portalIds.add(companion.getUUID());
            }
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] 2-way rig: {} portal entities in the frame group (expect 4: two faces here, two at the destination).", 1 + spawned.size());
        }
        if (mode == StageMode.CHAIN) {
            // Frame B sits just past frame A's arrival point.
            Vec3 gapMouth = destPos.add(forward.scale(CHAIN_STAGE_GAP));
            Portal portalB = Portal.ENTITY_TYPE.create(level);
            if (portalB == null) {
                return;
            }
            portalB.setOriginPos(gapMouth);
            portalB.setDestinationDimension(level.dimension());
            portalB.setDestination(gapMouth.add(forward.scale(PORTAL_SIZE * 4)).add(0.0, 80.0, 0.0));
            portalB.setOrientationAndSize(new Vec3(-forward.z, 0.0, forward.x), new Vec3(0.0, 1.0, 0.0), PORTAL_SIZE, PORTAL_SIZE);
            level.addFreshEntity(portalB);
            portalIds.add(portalB.getUUID());
            List<Portal> spawnedB = new ArrayList<>();
            PortalManipulation.completeBiWayBiFacedPortal(portalB, p -> {
            }, spawnedB::add, Portal.ENTITY_TYPE);
            for (Portal companion : spawnedB) {
                portalIds.add(companion.getUUID());
            }
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] chain rig: frame B staged {} blocks past frame A's arrival ({} portal entities).", CHAIN_STAGE_GAP, 1 + spawnedB.size());
        }
    }

    /**
     * One same-dimension, two-way, two-faced portal leading from the deck's stern face to its bow
     * face.
     */
    private static void stageFlushPortals(ServerLevel level, BlockPos deckCentre, Vec3 forward) {
        Vec3 centre = new Vec3(deckCentre.getX() + 0.5, deckCentre.getY() + 4.0, deckCentre.getZ() + 0.5);
        // The deck spans [-4.5, +4.5] along travel, so the stern/bow faces sit at +-4.5.
        double halfSpan = 4.5;
        Vec3 sternPlane = centre.add(forward.scale(-halfSpan));
        Vec3 bowPlane = centre.add(forward.scale(halfSpan));
        Portal portal = Portal.ENTITY_TYPE.create(level);
        if (portal == null) {
            return;
        }
        portal.setOriginPos(sternPlane);
        portal.setDestinationDimension(level.dimension());
        portal.setDestination(bowPlane);
        // Vertical pane, perpendicular to travel.
        portal.setOrientationAndSize(new Vec3(-forward.z, 0.0, forward.x), new Vec3(0.0, 1.0, 0.0), PORTAL_SIZE, PORTAL_SIZE);
        level.addFreshEntity(portal);
        portalIds.add(portal.getUUID());
        List<Portal> spawned = new ArrayList<>();
        PortalManipulation.completeBiWayBiFacedPortal(portal, p -> {
        }, spawned::add, Portal.ENTITY_TYPE);
        for (Portal companion : spawned) {
            portalIds.add(companion.getUUID());
        }
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] flush rig: frames dead against the deck's stern and bow faces, {} portal entities (expect 4). The deck straddles nothing - inspect both frames' empty sides.", 1 + spawned.size());
    }

    private static int go(CommandContext<CommandSourceStack> ctx, double speed) {
        CommandSourceStack source = ctx.getSource();
        ServerSubLevel sl = findSubLevel(source.getServer());
        if (sl == null) {
            source.sendFailure(Component.literal("No test vehicle - run '/cynera transit stage' first."));
            return 0;
        }
        // Cruise in the direction the command source faces, stored in sub-level-local space.
        Vec3 forward = Vec3.atLowerCornerOf(sourceFacing(source).getNormal());
        localForward = sl.logicalPose().orientation().transformInverse(new Vector3d(forward.x, forward.y, forward.z)).normalize();
        cruiseSpeed = speed;
        cruising = true;
        cruiseVerticalFree = false;
        source.sendSuccess(() -> Component.literal("Cruising at " + speed + " blocks/s. Look ahead through the portal - the view you see through it should be what surrounds you once the deck's centre crosses the plane."), true);
        return 1;
    }

    /** Horizontal facing of a player source; north for any other source. */
    private static Direction sourceFacing(CommandSourceStack source) {
        var entity = source.getEntity();
        return entity instanceof ServerPlayer player ? player.getDirection() : Direction.NORTH;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        cruising = false;
        ctx.getSource().sendSuccess(() -> Component.literal("Cruise off - the vehicle coasts from here."), true);
        return 1;
    }

    /** Pin the rig's linear velocity along its sub-level-local heading and cancel its spin. */
    private static void onPostPhysicsTick(ForgeSablePostPhysicsTickEvent event) {
        if (!cruising || subLevelId == null || localForward == null) {
            return;
        }
        ServerLevel level = event.getPhysicsSystem().getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !(container.getSubLevel(subLevelId) instanceof ServerSubLevel sl) || sl.isRemoved()) {
            return;
        }
        var pose = sl.logicalPose();
        Vector3d target = pose.orientation().transform(new Vector3d(localForward)).mul(cruiseSpeed);
        RigidBodyHandle handle = event.getPhysicsSystem().getPhysicsHandle(sl);
        Vector3d currentLinear = handle.getLinearVelocity(new Vector3d());
        Vector3d angular = handle.getAngularVelocity(new Vector3d());
        if (dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat.isEnabled()) {
            dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitFloat
                    .substep(sl, currentLinear.y);
        }
        if (cruiseVerticalFree) {
            target.y = currentLinear.y;  // leave the vertical velocity as it is
        }

        // Add the difference so the body reaches the target velocity and stops rotating.
        handle.addLinearAndAngularVelocity(target.sub(currentLinear), angular.negate());
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        clearRig(source.getServer());
        if (source.getEntity() instanceof ServerPlayer player && returnPos != null && returnDim != null) {
            ServerLevel home = source.getServer().getLevel(returnDim);
            if (home != null) {
                player.teleportTo(home, returnPos.x, returnPos.y, returnPos.z, player.getYRot(), player.getXRot());
            }
        }
        returnPos = null;
        returnDim = null;
        source.sendSuccess(() -> Component.literal("Transit rig cleared."), true);
        return 1;
    }

    /**
     * Remove EVERY rig deck named {@code RIG_NAME} and every tagged staged portal, with its blocks,
     * across all dimensions (not just the last one remembered). Also stops the cruise and forgets
     * the remembered {@code subLevelId}.
     */
    private static int purge(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        cruising = false;
        localForward = null;
        subLevelId = null;
        int removed = 0;
        int dismantled = 0;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            if (SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container) {
                for (var sl : new ArrayList<>(container.getAllSubLevels()).stream()
                        .filter(s -> s instanceof ServerSubLevel).map(s -> (ServerSubLevel) s).toList()) {
                    if (!sl.isRemoved() && RIG_NAME.equals(sl.getName())) {
                        container.removeSubLevel(sl, SubLevelRemovalReason.REMOVED);
                        removed++;
                    }
                }
            }
            // Staged real-nether portals carry the rig tag: remove them with their frame blocks.
            List<qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity> staged = new ArrayList<>();
            for (var entity : level.getAllEntities()) {
                if (entity instanceof qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity portal
                        && portal.getTags().contains(RIG_NAME)) {
                    staged.add(portal);
                }
            }
            for (var portal : staged) {
                if (portal.blockPortalShape != null) {
                    for (BlockPos pos : portal.blockPortalShape.area) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                    for (BlockPos pos : portal.blockPortalShape.frameAreaWithCorner) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
                portal.discard();
                dismantled++;
            }
        }
        int totalRigs = removed;
        int totalPortals = dismantled;
        source.sendSuccess(() -> Component.literal("Purged " + totalRigs + " transit rig(s) and dismantled "
                + totalPortals + " staged portal face(s) across all dimensions (frees blocked transfer slots)."), true);
        return 1;
    }

    /** Stop the cruise and remove the staged deck, its portals and every frame block it placed. */
    private static void clearRig(MinecraftServer server) {
        cruising = false;
        localForward = null;
        ServerSubLevel sl = findSubLevel(server);
        if (sl != null && SubLevelContainer.getContainer(sl.getLevel()) instanceof ServerSubLevelContainer container) {
            container.removeSubLevel(sl, SubLevelRemovalReason.REMOVED);
        }
        subLevelId = null;
        for (ServerLevel level : server.getAllLevels()) {
            for (UUID portalId : portalIds) {
                Entity portal = level.getEntity(portalId);
                if (portal != null) {
                    portal.discard();
                }
            }
        }
        portalIds.clear();
        for (Map.Entry<ResourceKey<Level>, List<BlockPos>> entry : placedFrameBlocks.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            if (level == null) {
                continue;
            }
            for (BlockPos pos : entry.getValue()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        placedFrameBlocks.clear();
    }

    static ServerSubLevel stagedRig(MinecraftServer server) {
        return findSubLevel(server);
    }

    static void holdStation() {
        cruiseSpeed = 0.0;
        cruising = true;
        cruiseVerticalFree = false;
    }

    static void resumeCruise(double speed) {
        cruiseSpeed = speed;
        cruising = true;
        cruiseVerticalFree = false;
    }

    static void holdStationVerticalFree() {
        cruiseSpeed = 0.0;
        cruising = true;
        cruiseVerticalFree = true;
    }

    static void resumeCruiseVerticalFree(double speed) {
        cruiseSpeed = speed;
        cruising = true;
        cruiseVerticalFree = true;
    }

    /** The remembered rig, if it is still alive in any dimension. */
    private static ServerSubLevel findSubLevel(MinecraftServer server) {
        if (subLevelId == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container
                    && container.getSubLevel(subLevelId) instanceof ServerSubLevel sl && !sl.isRemoved()) {
                return sl;
            }
        }
        return null;
    }
}
