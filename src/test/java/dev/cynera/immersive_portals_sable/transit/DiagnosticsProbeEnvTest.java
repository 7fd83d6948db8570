/*
 * Checks the crossing probe through its log output in a client set up by hand. The mod list is set
 * and CyneRaClient is constructed first, because arming is logged during construction. Next the
 * test builds a client level, registers it with Immersive Portals' client world loader, and adds
 * one portal and one local player. It then posts ClientTickEvent.Post and RenderFrameEvent.Pre and
 * checks each event's captured log while it moves the player and flips its ground flag.
 */
package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * With CYNERA_CROSSING_PROBE set, as in a dev run, the crossing probe CyneRaClient arms logs each client
 * tick while a portal is near the player, each airborne frame while hot, and a lingering line once the portal is
 * left behind.
 */
class DiagnosticsProbeEnvTest {

    @Test
    void crossingProbeLogsNearAPortal() {
        ModLoad.mods("sable", "imm_ptl");
        // The container comes from ModLoad.construct(), and only the log written during this
        // constructor call is checked.
        String armed = ModLoad.capturedLog(() -> new CyneRaClient(ModLoad.construct().container));
        assertTrue(armed.contains("crossing probe armed"));

        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = level;
        // The level is set on Minecraft and handed to ClientWorldLoader before the portal entity
        // is created in it.
        ClientWorldLoader.loadWorld(level);
        Portal door = Portal.ENTITY_TYPE.create(level);
        door.setOriginPos(new Vec3(0.5, 65.5, 0.0));
        door.setDestinationDimension(level.dimension());
        door.setDestination(new Vec3(0.5, 65.5, 100.0));
        // The portal plane is 3 by 3 and centred at (0.5, 65.5, 0.0), with the axes pointing -x
        // and +y, so it faces along z.
        door.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 3.0, 3.0);
        level.addFreshEntity(door);
        LocalPlayer player = new LocalPlayer(new EntityType<>(), level);
        // At z -2.0 the player stands 2 blocks in front of the portal plane, which counts as near
        // for the next tick.
        player.setPos(0.5, 64.0, -2.0);
        minecraft.player = player;

        String near = ModLoad.capturedLog(() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
        assertTrue(near.contains("[CROSSING PROBE]") && near.contains(door.getUUID().toString()), near);
        // The ground flag alone decides the next two frame checks: the first expects "[FRAME]" and
        // the second, with the player back on the ground, expects none.
        player.setOnGround(false);
        assertTrue(ModLoad.capturedLog(() -> NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre())).contains("[FRAME]"));
        player.setOnGround(true);
        assertFalse(ModLoad.capturedLog(() -> NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre())).contains("[FRAME]"));

        // Moving to z -40.0 puts the player 40 blocks from the plane, so the next tick logs the
        // "no portal near" line.
        player.setPos(0.5, 64.0, -40.0);
        String left = ModLoad.capturedLog(() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
        assertTrue(left.contains("[CROSSING PROBE]") && left.contains("no portal near"), left);
    }
}
