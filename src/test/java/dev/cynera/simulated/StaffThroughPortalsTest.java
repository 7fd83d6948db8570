/*
 * Sets up an overworld player, a portal near them into the nether, and a hull allocated in the
 * nether. It then calls the staff mixins' handlers by reflection, each with an Operation lambda in
 * place of the wrapped stock call. The first test checks that the action packet keeps its sender,
 * routes to the nether's handler and maps the aimed point through the portal. It also checks that
 * the drag session finds the player and projects their position and reach through the same portal.
 * The second test removes the portal and puts a hull in the player's own level, and expects the
 * stock result in each case.
 */
package dev.cynera.simulated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.ModLoad;
import dev.cynera.simulated.mixin.PhysicsStaffActionPacketMixin;
import dev.cynera.simulated.mixin.PhysicsStaffDragSessionMixin;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket;

import foundry.veil.api.network.handler.PacketContext;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * A player in the overworld holds a staff on a hull in the nether, seen through a portal. The
 * mixins are not applied here, so their handlers are called as the staff packet and drag session would.
 */
class StaffThroughPortalsTest {

    /**
     * JUnit builds a new instance for each test method by default, so the constructor's world is
     * rebuilt per test. The portal removal in the second test therefore never reaches the first.
     */
    private final MinecraftServer server;
    private final ServerLevel overworld;
    private final ServerLevel nether;
    private final ServerPlayer player;
    private final Portal portal;
    private final ServerSubLevel hull;

    StaffThroughPortalsTest() {
        ModLoad.mods("cynera", "sable", "imm_ptl", "simulated");
        ModLoad.construct();
        server = new MinecraftServer();
        overworld = new ServerLevel(server, Level.OVERWORLD);
        nether = new ServerLevel(server, Level.NETHER);
        player = new ServerPlayer(server, overworld);
        player.teleportTo(0.5, 64.0, 2.5);
        server.getPlayerList().placeNewPlayer(player);
        // A portal 5 blocks south of the player, into the nether, turned a quarter about Y.
        portal = new Portal(Portal.ENTITY_TYPE, overworld);
        portal.setOriginPos(new Vec3(0.5, 65.0, 5.0));
        // Width axis +x crossed with up gives a +z normal on a 4x4 portal. The quarter turn set
        // below rotates everything carried through it.
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 4, 4);
        portal.setDestinationDimension(Level.NETHER);
        portal.setDestination(new Vec3(40.0, 70.0, 40.0));
        portal.setRotationTransformationD(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        overworld.addFreshEntity(portal);
        hull = (ServerSubLevel) SubLevelContainer.getContainer(nether).allocateSubLevel(UUID.randomUUID(), 0, 0, new Pose3d());
    }

    @Test
    void aLockActionAndADragReachTheHullThroughThePortal() throws Exception {
        // The action packet: the sender is remembered, the handler is the hull's level's, the point is mapped.
        Vec3 aimed = new Vec3(0.5, 66.0, 7.0);
        // An anonymous subclass lets the initializer set the mixin's fields. It is also why
        // handler() searches the superclass for the handler methods.
        PhysicsStaffActionPacketMixin packet = new PhysicsStaffActionPacketMixin() {
            {
                subLevel = hull.getUniqueId();
                location = new Vector3d(aimed.x, aimed.y, aimed.z);
            }
        };
        PacketContext context = new PacketContext() {
            public Player player() {
                return player;
            }

            public Level level() {
                return overworld;
            }
        };
        // args[0] is the context the wrapped call would receive, so the stock result is the
        // overworld player.
        Operation<Player> sender = args -> ((PacketContext) args[0]).player();
        assertSame(player, handler(packet, "mic$rememberSender", context, sender));
        Operation<PhysicsStaffServerHandler> get = args -> PhysicsStaffServerHandler.get((ServerLevel) args[0]);
        PhysicsStaffServerHandler handler = (PhysicsStaffServerHandler) handler(packet, "mic$routeToHullDimension", overworld, get);
        assertSame(PhysicsStaffServerHandler.get(nether), handler);
        // The stock field read returns the unmapped point, so a result equal to the
        // portal-transformed point proves the handler did the mapping.
        Operation<Vector3d> field = args -> new Vector3d(aimed.x, aimed.y, aimed.z);
        PhysicsStaffActionPacket target = new PhysicsStaffActionPacket(hull.getUniqueId(), new Vector3d(aimed.x, aimed.y, aimed.z));
        Vector3d read = (Vector3d) handler(packet, "mic$portalMappedLocation", target, field);
        Vec3 mapped = portal.transformPoint(aimed);
        assertEquals(new Vector3d(mapped.x, mapped.y, mapped.z), read);
        // The lock is toggled on the handler that routing returned. The asserts below show it
        // landed in the nether, not the overworld.
        handler.toggleLock(hull.getUniqueId()); // the stock lock action, on the handler it was given
        assertTrue(PhysicsStaffServerHandler.get(nether).isLocked(hull));
        assertFalse(PhysicsStaffServerHandler.get(overworld).isLocked(hull));

        // The drag session's physics tick in the nether finds the player through the portal.
        PhysicsStaffDragSessionMixin session = new PhysicsStaffDragSessionMixin() {
            public void markForRemoval() {
            }
        };
        Operation<Player> byId = args -> ((ServerLevel) args[0]).getPlayerByUUID((UUID) args[1]);
        assertSame(player, handler(session, "mic$resolvePlayerAcrossPortals", nether, player.getUUID(), byId));
        Vec3 eye = player.position().add(0, player.getEyeHeight(), 0);
        // The expected position maps the eye through the portal, then subtracts the eye height. So
        // the projection follows the eye, not the feet: eye (0.5, 64 + h, 2.5) goes through the
        // rotated portal, then drops by h.
        Vec3 feet = portal.transformPoint(eye).subtract(0, player.getEyeHeight(), 0);
        // The stock Operation returns NaN, so a handler that fell through to it would fail all
        // three assertEquals calls.
        Operation<Double> stock = args -> Double.NaN;
        assertEquals(feet.x, (double) handler(session, "mic$projectedX", player, stock), 1e-9);
        assertEquals(feet.y, (double) handler(session, "mic$projectedY", player, stock), 1e-9);
        assertEquals(feet.z, (double) handler(session, "mic$projectedZ", player, stock), 1e-9);
        // The staff's reach (3 blocks south) turns with the portal.
        Operation<Vector3d> set = args -> ((Vector3d) args[0]).set((Vector3dc) args[1]);
        Vector3d goal = (Vector3d) handler(session, "mic$rotateRelativeGoal", new Vector3d(), new Vector3d(0, 0, 3), set);
        Vec3 turned = portal.transformLocalVec(new Vec3(0, 0, 3));
        assertEquals(turned.x, goal.x, 1e-9);
        assertEquals(turned.z, goal.z, 1e-9);
    }

    @Test
    void withoutAConnectingPortalOrAcrossNoDimensionTheStockPathRuns() throws Exception {
        // One shared Vector3d is used so that assertSame below can prove the location comes back
        // as the very same object, not a copy.
        Vector3d aimed = new Vector3d(0.5, 66.0, 7.0);
        PhysicsStaffActionPacketMixin packet = new PhysicsStaffActionPacketMixin() {
            {
                subLevel = hull.getUniqueId();
                location = aimed;
            }
        };
        PacketContext context = new PacketContext() {
            public Player player() {
                return player;
            }

            public Level level() {
                return overworld;
            }
        };
        // The sender is remembered before routing, in the same order the first test follows.
        handler(packet, "mic$rememberSender", context, (Operation<Player>) args -> player);
        Operation<PhysicsStaffServerHandler> get = args -> PhysicsStaffServerHandler.get((ServerLevel) args[0]);
        Operation<Vector3d> field = args -> aimed;
        // The portal gone: no way to the hull, so the player's own level handles it, unmapped.
        portal.remove(Entity.RemovalReason.DISCARDED);
        // With the portal discarded there is no connection to the hull, so the overworld's own
        // handler is returned.
        assertSame(PhysicsStaffServerHandler.get(overworld), handler(packet, "mic$routeToHullDimension", overworld, get));
        assertSame(aimed, handler(packet, "mic$portalMappedLocation", new PhysicsStaffActionPacket(hull.getUniqueId(), aimed), field));
        // A hull in the player's own level.
        ServerSubLevel near = (ServerSubLevel) SubLevelContainer.getContainer(overworld).allocateSubLevel(UUID.randomUUID(), 1, 0, new Pose3d());
        packet = new PhysicsStaffActionPacketMixin() {
            {
                subLevel = near.getUniqueId();
                location = aimed;
            }
        };
        // The hull is in the player's own level, so routing stays on the overworld.
        assertSame(PhysicsStaffServerHandler.get(overworld), handler(packet, "mic$routeToHullDimension", overworld, get));
        // A drag session whose player is in the hull's level reads the player unprojected.
        PhysicsStaffDragSessionMixin session = new PhysicsStaffDragSessionMixin() {
            public void markForRemoval() {
            }
        };
        Operation<Player> byId = args -> ((ServerLevel) args[0]).getPlayerByUUID((UUID) args[1]);
        assertSame(player, handler(session, "mic$resolvePlayerAcrossPortals", overworld, player.getUUID(), byId));
        // The stock Operation reads getX here, and the result equals it, so no projection was
        // applied.
        assertEquals(player.getX(), (double) handler(session, "mic$projectedX", player, (Operation<Double>) args -> ((Player) args[0]).getX()));
    }

    /**
     * Only methods declared on the immediate superclass are searched, which is the mixin class for
     * the anonymous subclasses above. The first name match is invoked, with no overload check. An
     * exception thrown by the handler arrives wrapped in InvocationTargetException.
     */
    private static Object handler(Object mixin, String name, Object... args) throws Exception {
        for (Method method : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
