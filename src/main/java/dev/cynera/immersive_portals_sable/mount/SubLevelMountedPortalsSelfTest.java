package dev.cynera.immersive_portals_sable.mount;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Live self-test for {@link SubLevelMountedPortals}: creates a 3x3x3-plank cube sub-level,
 * places an Immersive Portals portal ON it, and watches whether the portal origin+axis track the
 * cube through a translation push and a rotation push, while an unrelated "bystander" portal - parked
 * in world space just above the cube with the same axis but NOT on any plot - is checked to stay put.
 *
 * <p>Opt-in: nothing runs unless the {@value #ENV_FLAG} environment variable is set. Use it on a
 * throwaway server save only.
 */
public final class SubLevelMountedPortalsSelfTest {
    /** Environment variable that arms the self-test. */
    private static final String ENV_FLAG = "CYNERA_MOUNT_SELF_TEST";

    /** Ticks to idle while a player is online before the cube is assembled. */
    private static final int SETTLE_DELAY_TICKS = 200;
    /** Ticks after cube assembly before the portals are created. */
    private static final int ASSEMBLE_DELAY_TICKS = 20;
    /** Ticks to let a physics push act before the next wave of checks. */
    private static final int PHASE_SETTLE_TICKS = 40;
    /** Position tolerance in blocks for the translation checks. */
    private static final double POS_TOLERANCE = 0.2;
    /** Direction tolerance (dot product) for the rotation check. */
    private static final double DIR_TOLERANCE = 0.999;

    /** Self-test phase. */
    private enum Phase {
        /** Waiting for a player and the initial settle delay. */
        WAITING,
        /** Cube placed and assembled; waiting before creating the portals. */
        ASSEMBLE,
        /** Portals created; waiting to check initial mount + the unmounted bystander. */
        MOUNT,
        /** Translation velocity applied; waiting to check the portal followed without dragging the bystander. */
        TRANSLATE,
        /** Angular velocity applied; waiting to check the portal rotated with the cube. */
        ROTATE,
        /** Self-test finished; now inert. */
        DONE
    }

    private static Phase phase = Phase.WAITING;
    private static int countdown = SETTLE_DELAY_TICKS;
    private static int phaseTicks;

    private static ServerSubLevel subLevel;
    /** The mounted portal's UUID (resolved from the level on each use - never hold a server-level entity ref). */
    private static UUID portalId;
    /** Plot-local origin the mounted portal was created at. */
    private static Vec3 rawOrigin;
    /** Plot-local +W axis the mounted portal was created with (unit). */
    private static Vec3 rawAxisW;
    /** The mounted portal's world origin right after the mount - the translate phase must diverge from it. */
    private static Vec3 worldOriginAfterMount;

    /** The bystander's UUID, and its world origin at creation (must stay put). */
    private static UUID bystanderId;
    private static Vec3 bystanderOrigin;

    private static boolean followPass;
    private static boolean translatePass;
    private static boolean rotatePass;
    private static boolean unclaimedPass;
    private static boolean undraggedPass;

    private SubLevelMountedPortalsSelfTest() {
    }

    /**
     * Registers the server-tick listener if {@value #ENV_FLAG} is set; a no-op when the flag is absent.
     */
    public static void registerIfRequested() {
        if (System.getenv(ENV_FLAG) == null) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(SubLevelMountedPortalsSelfTest::onServerTick);
        ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT SELF-TEST armed ({} is set) - a cube vehicle with a mounted portal "
                + "will be created near the first player.", ENV_FLAG);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        try {
            tick(server);
        } catch (Exception e) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT SELF-TEST: unexpected error - aborting.", e);
            cleanup(server);
            phase = Phase.DONE;
        }
    }

    private static void tick(MinecraftServer server) {
        if (phase == Phase.DONE) {
            return;
        }
        ServerLevel level = server.overworld();
        switch (phase) {
            case WAITING -> {
                if (server.getPlayerList().getPlayers().isEmpty() || --countdown > 0) {
                    return;
                }
                assemble(level, server.getPlayerList().getPlayers().getFirst());
            }
            case ASSEMBLE -> {
                if (++phaseTicks < ASSEMBLE_DELAY_TICKS) {
                    return;
                }
                createPortal(level);
                createBystander(level);
                phase = Phase.MOUNT;
                phaseTicks = 0;
            }
            case MOUNT -> {
                if (++phaseTicks < PHASE_SETTLE_TICKS) {
                    return;
                }
                checkFollow();
                checkUnclaimed();
                pushTranslate();
                phase = Phase.TRANSLATE;
                phaseTicks = 0;
            }
            case TRANSLATE -> {
                if (++phaseTicks < PHASE_SETTLE_TICKS) {
                    return;
                }
                checkTranslate();
                checkUndragged();
                pushRotate();
                phase = Phase.ROTATE;
                phaseTicks = 0;
            }
            case ROTATE -> {
                if (++phaseTicks < PHASE_SETTLE_TICKS) {
                    return;
                }
                checkRotate();
                finish(server);
            }
            default -> {
            }
        }
    }

    /** Places and assembles a 3x3x3 plank cube a few blocks away from the player. */
    private static void assemble(ServerLevel level, ServerPlayer player) {
        BlockPos base = player.blockPosition().offset(6, 20, 0);
        List<BlockPos> blocks = new ArrayList<>();
        for (int dx = 0; dx < 3; dx++) {
            for (int dy = 0; dy < 3; dy++) {
                for (int dz = 0; dz < 3; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
                    blocks.add(pos);
                }
            }
        }
        subLevel = SubLevelAssemblyHelper.assembleBlocks(level, base, blocks,
                new BoundingBox3i(base.getX(), base.getY(), base.getZ(),
                        base.getX() + 2, base.getY() + 2, base.getZ() + 2));
        if (subLevel == null) {
            throw new IllegalStateException("assembly failed");
        }
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT SELF-TEST: assembled cube {} - creating the portal in {} ticks.",
                subLevel.getUniqueId(), ASSEMBLE_DELAY_TICKS);
        phase = Phase.ASSEMBLE;
        phaseTicks = 0;
    }

    /**
     * Creates a portal ON the cube: origin at the plot centre, axis +W along plot -Z, destination
     * 40 blocks above the cube's world centre. It is NOT explicitly added to the mount registry -
     * the mount logic must claim it by itself.
     */
    private static void createPortal(ServerLevel level) {
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        rawOrigin = new Vec3(
                (bounds.minX() + bounds.maxX() + 1) / 2.0,
                (bounds.minY() + bounds.maxY() + 1) / 2.0,
                (bounds.minZ() + bounds.maxZ() + 1) / 2.0);
        rawAxisW = new Vec3(0, 0, -1);

        Portal portal = Portal.ENTITY_TYPE.create(level);
        if (portal == null) {
            throw new IllegalStateException("portal create failed");
        }
        portal.setOriginPos(rawOrigin);
        portal.setOrientationAndSize(rawAxisW, new Vec3(0, 1, 0), 2, 2);
        portal.setDestinationDimension(level.dimension());
        portal.setDestination(subLevel.logicalPose().transformPosition(rawOrigin).add(0, 40, 0));
        level.addFreshEntity(portal);
        portalId = portal.getUUID();
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT SELF-TEST: created mounted portal (plot origin {}).", rawOrigin);
    }

    /**
     * Creates an unrelated portal in world space, two blocks above the cube's world centre and off
     * every plot, with the same axis as the mounted portal - a decoy for the ownership-by-plot rule.
     */
    private static void createBystander(ServerLevel level) {
        Vec3 worldCentre = subLevel.logicalPose().transformPosition(rawOrigin);

        Portal portal = Portal.ENTITY_TYPE.create(level);
        if (portal == null) {
            throw new IllegalStateException("bystander portal create failed");
        }
        portal.setOriginPos(worldCentre.add(0, 2, 0));
        portal.setOrientationAndSize(rawAxisW, new Vec3(0, 1, 0), 2, 2);
        portal.setDestinationDimension(level.dimension());
        portal.setDestination(worldCentre.add(0, 60, 0));
        level.addFreshEntity(portal);
        bystanderId = portal.getUUID();
        bystanderOrigin = portal.getOriginPos();
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT SELF-TEST: created bystander portal in world space at {}.", fmt(bystanderOrigin));
    }

    /** Check 0: the decoy is NOT recognised as mounted. */
    private static void checkUnclaimed() {
        Portal bystander = bystander();
        if (bystander == null) {
            fail("unclaimed", "bystander portal vanished");
            return;
        }
        unclaimedPass = !SubLevelMountedPortals.isMounted(bystander);
        log("unclaimed", unclaimedPass, "mounted=" + !unclaimedPass);
    }

    /** Check 1b: the decoy has not been dragged along while the cube moves. */
    private static void checkUndragged() {
        Portal bystander = bystander();
        if (bystander == null) {
            fail("undragged", "bystander portal vanished");
            return;
        }
        double drift = bystander.getOriginPos().distanceTo(bystanderOrigin);
        undraggedPass = drift < POS_TOLERANCE;
        log("undragged", undraggedPass, "drift=" + fmt1(drift) + " while the cube moved "
                + fmt1(worldOriginAfterMount == null ? 0 : subLevel.logicalPose().transformPosition(rawOrigin)
                .distanceTo(worldOriginAfterMount)));
    }

    /** Check 1: after the mount, the portal is at the cube's world origin and out of the plot grid. */
    private static void checkFollow() {
        Portal portal = portal();
        if (portal == null) {
            fail("follow", "portal vanished");
            return;
        }
        Vec3 expected = subLevel.logicalPose().transformPosition(rawOrigin);
        worldOriginAfterMount = portal.getOriginPos();
        boolean atExpected = portal.getOriginPos().distanceTo(expected) < POS_TOLERANCE;
        boolean leftPlot = !isInPlot(portal);
        followPass = atExpected && leftPlot && portal.isPortalValid() && portal.getTeleportable();
        log("follow", followPass, "origin=" + fmt(portal.getOriginPos()) + " expected=" + fmt(expected)
                + " leftPlot=" + leftPlot + " valid=" + portal.isPortalValid());
    }

    /** Check 2: after the translate push, the portal tracks the cube's new origin (and actually moved). */
    private static void checkTranslate() {
        Portal portal = portal();
        if (portal == null) {
            fail("translate", "portal vanished");
            return;
        }
        Vec3 expected = subLevel.logicalPose().transformPosition(rawOrigin);
        boolean tracks = portal.getOriginPos().distanceTo(expected) < POS_TOLERANCE;
        boolean moved = worldOriginAfterMount != null && portal.getOriginPos().distanceTo(worldOriginAfterMount) > 1.0;
        translatePass = tracks && moved;
        log("translate", translatePass, "origin=" + fmt(portal.getOriginPos()) + " expected=" + fmt(expected)
                + " movedBy=" + (worldOriginAfterMount == null ? "?" : fmt1(portal.getOriginPos().distanceTo(worldOriginAfterMount))));
    }

    /** Check 3: after the rotation push, the portal's +W axis points where the cube's +W now points. */
    private static void checkRotate() {
        Portal portal = portal();
        if (portal == null) {
            fail("rotate", "portal vanished");
            return;
        }
        Vec3 expected = subLevel.logicalPose().transformNormal(rawAxisW).normalize();
        double dot = portal.getAxisW().normalize().dot(expected);
        rotatePass = dot > DIR_TOLERANCE;
        log("rotate", rotatePass, "axisW=" + fmt(portal.getAxisW()) + " expected=" + fmt(expected) + " dot=" + fmt3(dot));
    }

    /** Adds a fixed +Z linear velocity to the cube's rigid body. */
    private static void pushTranslate() {
        physics().addLinearAndAngularVelocity(new Vector3d(0, 0, 6.0), new Vector3d());
    }

    /** Cancels the cube's current linear velocity and adds a yaw spin. */
    private static void pushRotate() {
        RigidBodyHandle body = physics();
        body.addLinearAndAngularVelocity(body.getLinearVelocity(new Vector3d()).negate(), new Vector3d(0, 2, 0));
    }

    private static RigidBodyHandle physics() {
        return SubLevelContainer.getContainer(subLevel.getLevel()).physicsSystem().getPhysicsHandle(subLevel);
    }

    /** Resolves the mounted portal from the level by UUID every call - never cache a server-level entity ref. */
    private static Portal portal() {
        return subLevel == null || portalId == null ? null : subLevel.getLevel().getEntity(portalId) instanceof Portal p ? p : null;
    }

    private static Portal bystander() {
        return subLevel == null || bystanderId == null ? null : subLevel.getLevel().getEntity(bystanderId) instanceof Portal p ? p : null;
    }

    /** Whether the portal's origin lies inside Sable's plot grid. */
    private static boolean isInPlot(Portal portal) {
        return SableCompanion.INSTANCE.isInPlotGrid(portal.level(), portal.getOriginPos());
    }

    private static void finish(MinecraftServer server) {
        cleanup(server);
        phase = Phase.DONE;
        boolean all = followPass && translatePass && rotatePass && unclaimedPass && undraggedPass;
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT SELF-TEST finished: follow {} / translate {} / rotate {} / unclaimed {} / undragged {} -> {}",
                verdict(followPass), verdict(translatePass), verdict(rotatePass),
                verdict(unclaimedPass), verdict(undraggedPass), all ? "PASS" : "FAIL");
    }

    private static void fail(String check, String why) {
        ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT SELF-TEST: {} FAIL - {}.", check, why);
    }

    private static void log(String check, boolean pass, String detail) {
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] MOUNT SELF-TEST: {} {} ({}).", check, verdict(pass), detail);
    }

    private static void cleanup(MinecraftServer server) {
        if (subLevel != null && !subLevel.isRemoved()
                && SubLevelContainer.getContainer(subLevel.getLevel()) instanceof ServerSubLevelContainer c) {
            c.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        }
        Portal portal = portal();
        if (portal != null) {
            portal.remove(Entity.RemovalReason.KILLED);
        }
        Portal bystander = bystander();
        if (bystander != null) {
            bystander.remove(Entity.RemovalReason.KILLED);
        }
        subLevel = null;
        portalId = null;
        bystanderId = null;
    }

    private static String verdict(boolean pass) {
        return pass ? "PASS" : "FAIL";
    }

    private static String fmt(Vec3 v) {
        return "(" + fmt1(v.x) + ", " + fmt1(v.y) + ", " + fmt1(v.z) + ")";
    }

    private static String fmt1(double d) {
        return String.format(Locale.ROOT, "%.1f", d);
    }

    private static String fmt3(double d) {
        return String.format(Locale.ROOT, "%.3f", d);
    }
}
