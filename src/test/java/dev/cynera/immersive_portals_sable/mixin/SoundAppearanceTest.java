package dev.cynera.immersive_portals_sable.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.TestServer;
import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * The transit lab drives a hull into a nether portal; while it straddles, a listener who went
 * ahead into the nether hears the hull's sound where its emerged half appears there, not at its
 * overworld pose. SableSoundAppearanceMixin's handler is called as Sable's sound delegate would.
 * (The stand-in host has no client copy of a hull, so the hull is the one housed in the server's
 * overworld; for the client in the nether it is foreign-housed either way.)
 */
class SoundAppearanceTest {

    @Test
    void aStraddlingHullSoundsWhereItAppearsInTheListenersLevel() throws Exception {
        TestServer host = TestServer.start();
        MinecraftServer server = host.server;
        ServerLevel overworld = host.overworld;
        ServerPlayer player = host.player;
        var op = player.createCommandSourceStack().withPermission(2);
        server.getCommands().getDispatcher().execute("cynera transit stage nether", op);
        ServerSubLevel hull = SubLevelContainer.getContainer(overworld).getAllSubLevels().getFirst();
        server.getCommands().getDispatcher().execute("cynera transit go 4", op);
        for (int tick = 0; tick < 300 && SubLevelGhostCollision.peekGhosts(hull, Level.NETHER).isEmpty(); tick++) {
            server.tickServer(() -> true);
        }

        Portal gate = overworld.getEntitiesOfClass(Portal.class, new AABB(-64, 0, -64, 64, 256, 64),
                portal -> portal.getDestDim() == Level.NETHER).getFirst();
        Vector3d at = hull.logicalPose().position();
        Vec3 image = gate.transformPoint(new Vec3(at.x, at.y, at.z));
        Minecraft.getInstance().level = new ClientLevel(Level.NETHER);
        Field position = Camera.class.getDeclaredField("position");
        position.setAccessible(true);
        position.set(Minecraft.getInstance().gameRenderer.getMainCamera(), image.add(0, 2, -6));

        Operation<Pose3d> logicalPose = args -> ((SubLevel) args[0]).logicalPose();
        Pose3d heard = (Pose3d) handler("mic$nearestAppearancePose", hull, logicalPose);
        assertEquals(image.x, heard.position().x, 1e-6);
        assertEquals(image.y, heard.position().y, 1e-6);
        assertEquals(image.z, heard.position().z, 1e-6);
    }

    private static Object handler(String name, Object... args) throws Exception {
        SableSoundAppearanceMixin mixin = new SableSoundAppearanceMixin() {
        };
        for (Method method : SableSoundAppearanceMixin.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
