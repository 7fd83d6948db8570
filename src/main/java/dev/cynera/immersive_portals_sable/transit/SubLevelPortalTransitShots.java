package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.aeronautics.AeronauticsBalloonTransferBridge;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.render.SubLevelDrawLight;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLEnvironment;

import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Auto-staged camera for the transit lab photo set, switched on by the {@code CYNERA_TRANSIT_LAB_SHOTS}
 * environment variable. It moves the first player to fixed vantages around the staged portal crossing,
 * drives the rig's cruise between shots and captures screenshots on the client.
 */
final class SubLevelPortalTransitShots {
  /** The opt-in environment variable; any value enables the shots, "deep" also selects deep mode. */
  private static final String ENV = "CYNERA_TRANSIT_LAB_SHOTS";
  private static final boolean ENABLED = System.getenv(ENV) != null;
  private static final double PARK_BEFORE_PLANE = 1.5;

  /** The staged scenario's steps, in order. */
  private enum Phase {
      CRUISE, SETTLE,
      SIDE_A, OVER_TO_B, SIDE_B, SIDE_B_OBLIQUE,
      NETHER_FRONT, NETHER_OVER, NETHER_BACK,
      RESUME, ARRIVED, RETURN, RETURN_SHOTS, RETURN_HOME, DONE
  }

  private static Phase phase = Phase.CRUISE;
  private static int wait;
  private static int step;
  /** Ticks since the current phase began, used as a watchdog. */
  private static int phaseTicks;
  /** Ticks spent waiting for a player and the staged lab, for the one-off warning. */
  private static int idleTicks;
  /** Fallback pivot depth past the nether plane for the {@link Phase#ARRIVED} close-up, overwritten
   * with the measured depth once the hull clears the frame. */
  private static double arrivedPivotPast = 11.0;
  private SubLevelPortalTransitShots() {
  }

  static boolean isEnabled() { return ENABLED; }

  /** True when the shots environment variable is "deep". */
  static boolean deepNether() { return ENABLED && "deep".equalsIgnoreCase(System.getenv(ENV)); }

  /**
   * Clears a box of terrain around the deep nether site so the frame sits in an open cavern;
   * returns the base position.
   */
  static BlockPos carveNetherCavern(net.minecraft.server.level.ServerLevel nether, BlockPos base,
                                    net.minecraft.core.Direction facing, net.minecraft.core.Direction widthDir) {
    int carved = 0;
    for (int along = -18; along <= 40; along++) {
      for (int w = -12; w <= 12; w++) {
        for (int h = -4; h <= 12; h++) {
          BlockPos pos = base.relative(facing, along).relative(widthDir, w).above(h);
          if (!nether.getBlockState(pos).isAir()) {
            nether.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            carved++;
          }
        }
      }
    }
    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: carved a nether cavern at {} ({} block(s) cleared) for the in-terrain frame.",
        base, carved);
    return base;
  }

  /**
   * Fits the staged deck with a row of Create shafts and, when both Aeronautics blocks are present,
   * a powered burner under an envelope balloon. Only air cells not yet listed are filled; each placed
   * block is added to {@code blocks} and {@code bounds}.
   */
  static void addShipParts(net.minecraft.server.level.ServerLevel level, BlockPos centre,
                           net.minecraft.core.Direction facing, java.util.List<BlockPos> blocks,
                           dev.ryanhcode.sable.companion.math.BoundingBox3i bounds) {
    // Ship-local right-hand vector (up x forward), integer.
    int rightX = facing.getStepZ();
    int rightZ = -facing.getStepX();
    Block shaft = block("create:shaft");
    Block burner = block("aeronautics:adjustable_burner");
    Block envelope = block("aeronautics:white_envelope");
    int placed = 0;
    // A row of shafts along the keel, three blocks to the side, aligned with the facing axis.
    if (shaft != null) {
      BlockState shaftState = shaft.defaultBlockState();
      if (shaftState.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS)) {
        shaftState = shaftState.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS, facing.getAxis());
      }
      for (int along = -3; along <= 3; along++) {
        placed += place(level, local(centre, facing, rightX, rightZ, along, -3, 1), shaftState, blocks, bounds);
      }
    }
      // Burner powered by a redstone block beside it.
      if (burner != null && envelope != null) {
          placed += place(level, local(centre, facing, rightX, rightZ, -2, 0, 1), burner.defaultBlockState(), blocks, bounds);
          placed += place(level, local(centre, facing, rightX, rightZ, -2, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState(), blocks, bounds);
          // Plank posts, two high, at the four corners of the balloon.
          for (int along : new int[]{-4, 0}) {
              for (int across : new int[]{-2, 2}) {
                  for (int up = 1; up <= 2; up++) {
                      placed += place(level, local(centre, facing, rightX, rightZ, along, across, up), Blocks.OAK_PLANKS.defaultBlockState(), blocks, bounds);
                  }
              }
          }
          // Envelope layer over along -4..0, across -2..2: the outer ring at up 3, the 3x3 middle raised to up 4.
          for (int along = -4; along <= 0; along++) {
              for (int across = -2; across <= 2; across++) {
                  boolean inWell = along >= -3 && along <= -1 && across >= -1 && across <= 1;
                  if (!inWell) {
                      placed += place(level, local(centre, facing, rightX, rightZ, along, across, 3), envelope.defaultBlockState(), blocks, bounds);
                      continue;
                  }
                  placed += place(level, local(centre, facing, rightX, rightZ, along, across, 4), envelope.defaultBlockState(), blocks, bounds);
              }
          }
      }
      ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: deck fitted with {} ship part block(s) (shafts: {}, balloon: {}).",
        placed, shaft != null, burner != null && envelope != null);
  }

  private static Block block(String id) {
    Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    return block == Blocks.AIR ? null : block;
  }

  /** A deck cell by ship-local (along the keel, across the deck, up) offset from the centre. */
  private static BlockPos local(BlockPos centre, net.minecraft.core.Direction facing, int rightX, int rightZ,
                                int along, int across, int up) {
    return centre.offset(facing.getStepX() * along + rightX * across, up,
        facing.getStepZ() * along + rightZ * across);
  }

  /** Places into an air cell not already listed and records it; returns 1 when placed, else 0. */
  private static int place(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state,
                           java.util.List<BlockPos> blocks, dev.ryanhcode.sable.companion.math.BoundingBox3i bounds) {
    if (!level.getBlockState(pos).isAir() || blocks.contains(pos)) {
      return 0;
    }
    level.setBlock(pos, state, Block.UPDATE_ALL);
    blocks.add(pos);
    bounds.expandTo(pos.getX(), pos.getY(), pos.getZ());
    return 1;
  }

  /** Puts the camera player into spectator, sweeps leftover lab hulls near the staging sites and moves
   * the player into the open overworld sky above spawn. */
  static void prepareStage(net.minecraft.server.level.ServerPlayer player) {
    net.minecraft.server.level.ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
    if (overworld == null) {
      return;
    }
    player.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
    net.minecraft.core.BlockPos spawn = overworld.getSharedSpawnPos();
    int surface = overworld.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
    // Stage the camera well above the terrain, at least at y 110.
    double y = Math.max(surface + 24, 110);
    // Remove lab hulls left from earlier runs within 160 blocks of each staging site.
    int swept = 0;
    for (net.minecraft.server.level.ServerLevel world : new net.minecraft.server.level.ServerLevel[]{
        overworld, player.getServer().getLevel(Level.NETHER)}) {
      if (world == null || !(dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(world)
          instanceof dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer container)) {
        continue;
      }
      net.minecraft.world.phys.Vec3 site = world == overworld
          ? new net.minecraft.world.phys.Vec3(spawn.getX(), y, spawn.getZ())
          : new net.minecraft.world.phys.Vec3(spawn.getX() / 8.0, 170, spawn.getZ() / 8.0 + 160);
      for (ServerSubLevel candidate
          : new java.util.ArrayList<>(container.getAllSubLevels())) {
        if (!(candidate instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel hull) || hull.isRemoved()) {
          continue;
        }
        if (hull.getName() != null && !"transit-lab".equals(hull.getName())) {
          continue; // Only unnamed hulls or the lab's own.
        }
        org.joml.Vector3d pivot = hull.logicalPose().position();
        if (site.distanceToSqr(pivot.x(), pivot.y(), pivot.z()) > 160.0 * 160.0) {
          continue;
        }
        container.removeSubLevel(hull, dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason.REMOVED);
        swept++;
      }
    }
    if (swept > 0) {
      ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: swept {} leftover hull(s) from earlier runs near the staging sites.",
          swept);
    }
    player.teleportTo(overworld, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, -90f, 0f);
    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: camera player moved to open overworld sky at ({}, {}, {}) to stage the rig.",
        spawn.getX(), (int) y, spawn.getZ());
  }

  /** One tick: advance the scripted scenario for the first player; waits until the lab is staged. */
  static void tick(net.minecraft.server.MinecraftServer server) {
    if (phase == Phase.DONE) {
      return;
    }
    java.util.List<net.minecraft.server.level.ServerPlayer> players = server.getPlayerList().getPlayers();
    net.minecraft.core.Direction facing = SubLevelPortalTransitLab.stagedFacing;
    net.minecraft.world.phys.Vec3 overworldCentre = SubLevelPortalTransitLab.stagedOverworldCentre;
    net.minecraft.world.phys.Vec3 netherCentre = SubLevelPortalTransitLab.stagedNetherCentre;
    if (players.isEmpty() || facing == null || overworldCentre == null || netherCentre == null) {
      // Nothing staged yet: warn once after 400 ticks.
      if (++idleTicks == 400) {
        ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: no realnether geometry - run with CYNERA_TRANSIT_LAB_AUTO=realnether.");
      }
      return;
    }
    net.minecraft.server.level.ServerPlayer player = players.getFirst();
    net.minecraft.world.phys.Vec3 forward = net.minecraft.world.phys.Vec3.atLowerCornerOf(facing.getNormal());
    // Ship-local right and world up.
    net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(facing.getStepZ(), 0, -facing.getStepX());
    net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0, 1, 0);
    net.minecraft.server.level.ServerLevel overworld = server.getLevel(Level.OVERWORLD);
    net.minecraft.server.level.ServerLevel nether = server.getLevel(Level.NETHER);
    dev.ryanhcode.sable.sublevel.ServerSubLevel rig = SubLevelPortalTransitLab.stagedRig(server);
    phaseTicks++;
    // Re-apply the look deferred by a cross-dimension camera move.
    if (pendingLook != null && phaseTicks % 20 == 10) {
      player.connection.teleport(player.getX(), player.getY(), player.getZ(), pendingLook[0], pendingLook[1]);
      pendingLook = null;
    }
    if (wait > 0) {
      wait--;
      return;
    }
    switch (phase) {
      case CRUISE -> {
        if (rig == null) {
          if (phaseTicks > 200) {
            next(Phase.SETTLE, 0); // Nothing to frame on the crossing: go on to the set-pieces.
          }
          return;
        }
        // Park the hull once its pivot is within 1.5 blocks of the overworld plane, once it has left
        // the overworld, or when the watchdog runs out.
        org.joml.Vector3d pivot = rig.logicalPose().position();
        double along = new net.minecraft.world.phys.Vec3(pivot.x, pivot.y, pivot.z)
            .subtract(overworldCentre).dot(forward);
        if (rig.getLevel().dimension() != Level.OVERWORLD || along >= -PARK_BEFORE_PLANE || phaseTicks > 1200) {
          SubLevelPortalTransitLab.holdStation();
          ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: parked hull {} with its pivot {} block(s) from the overworld plane (in {}).",
              rig.getUniqueId(), String.format(java.util.Locale.ROOT, "%.2f", along),
              rig.getLevel().dimension().location());
          logBalloons("parked, before the crossing", rig);
          next(Phase.SETTLE, 60);
        }
      }
      case SETTLE -> {
        player.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
        view(player, overworld, overworldCentre.add(forward.scale(-18)).add(up.scale(5)), overworldCentre);
        next(Phase.SIDE_A, 100);
      }
      case SIDE_A -> {
        if (step == 0) {
          shot("A-behind-deck");
          step = 1;
          wait = 10;
        } else {
          shot("A-behind-deck-2");
          // Rise over the frame on the way to side B.
          view(player, overworld, overworldCentre.add(forward.scale(-6)).add(up.scale(18)), overworldCentre);
          next(Phase.OVER_TO_B, 5);
        }
      }
      case OVER_TO_B -> {
        if (step == 0) {
          view(player, overworld, overworldCentre.add(forward.scale(6)).add(up.scale(18)), overworldCentre);
          step = 1;
          wait = 5;
        } else {
          view(player, overworld, overworldCentre.add(forward.scale(12)).add(up.scale(2)), overworldCentre);
          next(Phase.SIDE_B, 100);
        }
      }
      case SIDE_B -> {
        if (step == 0) {
          shot("B-beyond-frame"); // 12 blocks past the frame plane.
          step = 1;
          wait = 10;
        } else {
          shot("B-beyond-frame-2");
          // Oblique view from side B.
          view(player, overworld, overworldCentre.add(forward.scale(8)).add(right.scale(9)).add(up.scale(3)), overworldCentre);
          next(Phase.SIDE_B_OBLIQUE, 60);
        }
      }
      case SIDE_B_OBLIQUE -> {
        shot("B-oblique");
        view(player, nether, netherCentre.add(forward.scale(16)).add(up.scale(4)), netherCentre);
        next(Phase.NETHER_FRONT, 160);
      }
      case NETHER_FRONT -> {
        if (step == 0) {
          shot("N-front");
          step = 1;
          wait = 10;
        } else {
          shot("N-front-2");
          view(player, nether, netherCentre.add(forward.scale(6)).add(up.scale(18)), netherCentre);
          next(Phase.NETHER_OVER, 5);
        }
      }
      case NETHER_OVER -> {
        if (step == 0) {
          view(player, nether, netherCentre.add(forward.scale(-6)).add(up.scale(18)), netherCentre);
          step = 1;
          wait = 5;
        } else {
          view(player, nether, netherCentre.add(forward.scale(-14)).add(up.scale(3)), netherCentre);
          next(Phase.NETHER_BACK, 100);
        }
      }
      case NETHER_BACK -> {
        shot("N-back");
        view(player, overworld, overworldCentre.add(forward.scale(-18)).add(up.scale(5)), overworldCentre);
        next(Phase.RESUME, 80);
      }
      case RESUME -> {
        if (step == 0) {
          SubLevelPortalTransitLab.resumeCruise(2.0);
          ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: cruise resumed - waiting for the crossing.");
          step = 1;
        } else if (step == 1) {
          // Wait for the crossing itself: the hull alive in the nether.
          if (rig != null && rig.getLevel().dimension() == Level.NETHER) {
            step = 2;
          } else if (phaseTicks > 1400) {
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: the hull never crossed - photographing what there is.");
            next(Phase.ARRIVED, 0);
          }
        } else if (rig != null) {
          // In the nether: wait until the pivot is 11 blocks past the frame plane.
          org.joml.Vector3d pivot = rig.logicalPose().position();
          double past = new net.minecraft.world.phys.Vec3(pivot.x, pivot.y, pivot.z)
              .subtract(netherCentre).dot(forward);
          if (past >= 11.0 || phaseTicks > 1400) {
            SubLevelPortalTransitLab.resumeCruise(1.5);
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: hull clear of the nether frame ({} block(s) past it) - cruising on at 1.5 b/s.",
                String.format(java.util.Locale.ROOT, "%.1f", past));
            arrivedPivotPast = past;
            next(Phase.ARRIVED, 0);
          }
        }
      }
      case ARRIVED -> {
        if (step == 0) {
          // Side close-up 8 blocks beyond the measured pivot depth.
          net.minecraft.world.phys.Vec3 hullAt = netherCentre.add(forward.scale(arrivedPivotPast + 8));
          view(player, nether, hullAt.add(right.scale(9)).add(up.scale(4)), hullAt);
          step = 1;
          wait = 100;
        } else if (step == 1) {
          shot("N-arrived");
          if (rig != null) {
            logBalloons("arrived in the nether", rig);
            logAmbient("arrived, clear of the frame", rig);
          }
          step = 2;
          wait = 100;
        } else if (step == 2) {
          shot("N-arrived-settled");
          if (rig != null) {
            logBalloons("5 s after arrival", rig);
            logAmbient("5 s after arrival", rig);
          }
          step = 3;
          wait = 60;
        } else {
          // Head home stern first.
          SubLevelPortalTransitLab.resumeCruise(-2.0);
          ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: reversing through the nether frame, stern first.");
          next(Phase.RETURN, 0);
        }
      }
      case RETURN -> {
        if (rig == null) {
          finish(); // The hull is gone: nothing left to frame.
          return;
        }
        // Park the hull once its pivot is within 1.5 blocks of the nether plane on the way back,
        // mirroring the outbound CRUISE hold.
        org.joml.Vector3d pivot = rig.logicalPose().position();
        double past = new net.minecraft.world.phys.Vec3(pivot.x, pivot.y, pivot.z)
            .subtract(netherCentre).dot(forward);
        if (rig.getLevel().dimension() != Level.NETHER || past <= PARK_BEFORE_PLANE || phaseTicks > 1200) {
          SubLevelPortalTransitLab.holdStation();
          ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: parked on the way back with its pivot {} block(s) past the nether plane (in {}) - the stern is out in the overworld.",
              String.format(java.util.Locale.ROOT, "%.2f", past),
              rig.getLevel().dimension().location());
          // Overworld view of the stern.
          view(player, overworld, overworldCentre.add(forward.scale(-14)).add(right.scale(7)).add(up.scale(5)), overworldCentre);
          next(Phase.RETURN_SHOTS, 140);
        }
      }
      case RETURN_SHOTS -> {
        if (step == 0) {
          shot("R-overworld-stern");
          if (rig != null) {
            logAmbient("parked on the way back, stern in the overworld", rig);
          }
          // The same hold from the nether side, the frame between.
          view(player, nether, netherCentre.add(forward.scale(14)).add(right.scale(7)).add(up.scale(5)), netherCentre);
          step = 1;
          wait = 140;
        } else if (step == 1) {
          shot("R-nether-bow");
          view(player, overworld, overworldCentre.add(forward.scale(-18)).add(right.scale(8)).add(up.scale(5)), overworldCentre.add(forward.scale(-8)));
          step = 2;
          wait = 100;
        } else {
          // Release the hold and reverse the rest of the way home.
          SubLevelPortalTransitLab.resumeCruise(-2.0);
          next(Phase.RETURN_HOME, 0);
        }
      }
      case RETURN_HOME -> {
        if (step == 0) {
          // Wait for the hull to be back in the overworld; the watchdog bounds the wait.
          if (rig == null || phaseTicks > 1200) {
            finish();
            return;
          }
          if (rig.getLevel().dimension() == Level.OVERWORLD) {
            step = 1;
            wait = 30;
          }
        } else if (step == 1) {
          shot("R-crossed-back");
          if (rig != null) {
            logBalloons("back in the overworld", rig);
            logAmbient("just crossed back, bow still in the frame", rig);
          }
          step = 2;
          wait = 160;
        } else {
          shot("R-home");
          if (rig != null) {
            logBalloons("8 s after returning", rig);
            logAmbient("8 s after returning", rig);
          }
          finish();
        }
      }
      case DONE -> {}
    }
  }

  private static void finish() {
    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: COMPLETE - closing the client.");
    phase = Phase.DONE;
    SubLevelPortalTransitLab.holdStation(); // the set is over: stop the rig.
    // Stop the client on its own thread, after any grabs already queued there.
    if (FMLEnvironment.dist.isClient()) {
      ClientSide.stop();
    }
  }

  /** Advances to the next phase after a delay, resetting the sub-step and elapsed-tick watchdog. */
  private static void next(Phase to, int delay) {
    phase = to;
    step = 0;
    wait = delay;
    phaseTicks = 0;
  }

  // Look direction to re-apply shortly after a cross-dimension camera move.
  private static float[] pendingLook;

  // Moves the camera player to eye in level, looking at target. Cross-dimension moves go through
  // Immersive Portals' ServerTeleportationManager and defer the look via pendingLook; same-dimension
  // moves are a plain connection teleport.
  static void view(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.phys.Vec3 eye, net.minecraft.world.phys.Vec3 target) {
    if (level == null) {
      return;
    }
    net.minecraft.world.phys.Vec3 look = target.subtract(eye);
    float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
    float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)));
    double feetY = eye.y - player.getEyeHeight();
    if (player.level() != level) {
      player.setYRot(yaw);
      player.setXRot(pitch);
      ServerTeleportationManager.of(player.getServer()).forceTeleportPlayer(
          player, level.dimension(), new net.minecraft.world.phys.Vec3(eye.x, feetY, eye.z));
      pendingLook = new float[]{yaw, pitch};
    } else {
      player.connection.teleport(eye.x, feetY, eye.z, yaw, pitch);
    }
    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: camera -> {} at ({}, {}, {}) yaw {} pitch {}.",
        level.dimension().location(),
        String.format(java.util.Locale.ROOT, "%.1f", eye.x), String.format(java.util.Locale.ROOT, "%.1f", eye.y),
        String.format(java.util.Locale.ROOT, "%.1f", eye.z), String.format(java.util.Locale.ROOT, "%.0f", yaw),
        String.format(java.util.Locale.ROOT, "%.0f", pitch));
  }

  /** Captures the current frame to a PNG on the client (main thread of the client). */
  static void shot(String label) {
    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: capturing lab-{}.png", label);
    if (FMLEnvironment.dist.isClient()) {
      ClientSide.grab("lab-" + label + ".png");
    }
  }

  /** Logs the hull's light as the client sees it; client only. */
  static void logAmbient(String when, dev.ryanhcode.sable.sublevel.ServerSubLevel rig) {
    if (FMLEnvironment.dist.isClient()) {
      ClientSide.logAmbient(when, rig.getUniqueId());
    }
  }

  private static void logBalloons(String when, dev.ryanhcode.sable.sublevel.ServerSubLevel rig) {
    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: balloons {} - {}",
        when, AeronauticsBalloonTransferBridge.describe(rig));
  }

  /**
   * Client-only helpers, only touched when running on the client. Each queues its work on the
   * client thread.
   */
  private static final class ClientSide {
    static void grab(String name) {
      net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
      minecraft.execute(() -> net.minecraft.client.Screenshot.grab(
          minecraft.gameDirectory, name, minecraft.getMainRenderTarget(), message -> {}));
    }

    static void logAmbient(String when, UUID hull) {
      net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
      minecraft.execute(() -> {
        // Packed sky/block light sample, negative when there is none.
        int packed = SubLevelForeignSkyLight.publishedAmbientOf(hull);
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] SHOTS: hull light {} - {} (per draw: {}; registry sample {}; viewer in {}).",
            when, SubLevelDrawLight.describe(hull),
            SubLevelForeignSkyLight.perDraw(),
            packed < 0 ? String.valueOf(packed) : "s" + ((packed >> 4) & 0xF) + "/b" + (packed & 0xF),
            minecraft.level == null ? "?" : minecraft.level.dimension().location());
      });
    }

    static void stop() {
      net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
      minecraft.execute(minecraft::stop);
    }
  }
}
