/*
 * Runs a test server with the simulated mod loaded and stages a nether transit through the cynera
 * transit commands. It locks the staged overworld hull with the physics staff, then ticks until a
 * hull appears in the nether. The test then checks that the lock moved to the nether's staff
 * handler rather than being copied. Finally it builds a drag packet with
 * PhysicsStaffDragPacketMixin applied and checks that its routing handler, given the overworld,
 * returns the nether's handler.
 */
package dev.cynera.simulated;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.TestServer;
import dev.cynera.AppliedMixin;
import dev.cynera.simulated.mixin.PhysicsStaffDragPacketMixin;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffDragPacket;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * A staff-locked hull driven by the transit lab into the nether keeps its lock there, and a
 * drag packet from the player left in the overworld is handled by the nether's staff handler.
 */
class StaffLockCrossingTest {

    @Test
    void theLockCarriesIntoTheNetherAndDragsFollowTheHull() throws Exception {
        TestServer host = TestServer.start("simulated");
        MinecraftServer server = host.server;
        ServerLevel overworld = host.overworld;
        ServerLevel nether = host.nether;
        ServerPlayer player = host.player;
        // The command source is raised to permission level 2 before the cynera commands are
        // dispatched.
        var op = player.createCommandSourceStack().withPermission(2);
        server.getCommands().getDispatcher().execute("cynera transit stage nether", op);
        // The staged hull is taken as the first sub-level in the overworld container.
        ServerSubLevel hull = SubLevelContainer.getContainer(overworld).getAllSubLevels().getFirst();
        PhysicsStaffServerHandler.get(overworld).toggleLock(hull.getUniqueId());

        server.getCommands().getDispatcher().execute("cynera transit go 4", op);
        // The tick loop stops as soon as the nether holds any sub-level, or after 400 ticks at
        // most.
        for (int tick = 0; tick < 400 && SubLevelContainer.getContainer(nether).getAllSubLevels().isEmpty(); tick++) {
            server.tickServer(() -> true);
        }
        ServerSubLevel arrived = SubLevelContainer.getContainer(nether).getAllSubLevels().getFirst();
        assertTrue(PhysicsStaffServerHandler.get(nether).isLocked(arrived));
        assertFalse(PhysicsStaffServerHandler.get(overworld).isLocked(hull), "moved, not copied");

        UUID dragged = arrived.getUniqueId();
        // The UUID lookup across all levels finds the arrived hull object itself in the nether.
        assertSame(arrived, StaffPortals.findHullAcrossLevels(server, dragged));
        Object packet = AppliedMixin.instance(PhysicsStaffDragPacketMixin.class, PhysicsStaffDragPacket.class,
                new Class<?>[] {UUID.class}, dragged);
        // This Operation stands in for the stock PhysicsStaffServerHandler.get call that the mixin
        // wraps; it returns whichever level's handler it is given.
        Operation<PhysicsStaffServerHandler> get = args -> PhysicsStaffServerHandler.get((ServerLevel) args[0]);
        assertSame(PhysicsStaffServerHandler.get(nether),
                AppliedMixin.call(packet, "mic$routeToHullDimension", overworld, get));
    }
}
