package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.cynera.ModLoad;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** '/cynera transit' stages its rig, drives and stops it, clears it, and refuses bad input. */
class SubLevelPortalTransitLabTest {

    @Test
    void stagesDrivesAndClearsItsRig() {
        TestServer host = TestServer.start();
        assertTrue(host.run("cynera transit go").contains("No test vehicle"));
        assertTrue(host.run("cynera transit stage same").contains("Transit rig staged (same)"));

        // A 9x9 deck 8 ahead (south) and 6 up, the player on it, a 16x16 portal 24 beyond.
        ServerSubLevel deck = TestServer.hulls(host.overworld).getFirst();
        assertEquals("transit-lab", deck.getName());
        assertEquals(8.5, deck.logicalPose().position().z, 1e-9);
        assertEquals(71.0, host.player.getY(), 1e-9);
        Portal portal = host.overworld.getEntitiesOfClass(Portal.class, new AABB(-20, 0, 0, 20, 200, 60)).getFirst();
        assertEquals(32.5, portal.getOriginPos().z, 1e-9);

        // Out-of-range and unknown arguments, and a source without op rights, are refused; the deck stays parked.
        assertTrue(host.run("cynera transit go 99").contains("incorrect argument at '99'"));
        assertTrue(host.run("cynera transit stage sideways").contains("incorrect argument at 'sideways'"));
        assertTrue(ModLoad.capturedLog(() -> host.server.getCommands().performPrefixedCommand(
                host.player.createCommandSourceStack(), "cynera transit go 1")).contains("incorrect argument at 'cynera'"));
        host.tick(10);
        assertEquals(8.5, deck.logicalPose().position().z, 1e-9);

        host.run("cynera transit go 2");
        host.tick(21);  // the cruise velocity is set after the first step: 20 steps of 0.1
        assertEquals(10.5, deck.logicalPose().position().z, 1e-9);
        host.run("cynera transit stop");
        host.tick(10);  // coasting on
        assertEquals(11.5, deck.logicalPose().position().z, 1e-9);

        assertTrue(host.run("cynera transit clear").contains("Transit rig cleared."));
        assertTrue(deck.isRemoved());
        assertTrue(portal.isRemoved());
        assertEquals(64.0, host.player.getY(), 1e-9);
    }
}
