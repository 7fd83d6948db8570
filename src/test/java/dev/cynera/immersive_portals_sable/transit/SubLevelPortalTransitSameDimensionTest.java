package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.cynera.ModLoad;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Job 8: the lab's deck, driven through a same-dimension portal, ends on its far side with its rider. */
class SubLevelPortalTransitSameDimensionTest {

    @Test
    void drivenHullCrossesWithItsRider() {
        TestServer host = TestServer.start();
        host.run("cynera transit stage same");
        host.run("cynera transit go 4");
        String log = ModLoad.capturedLog(() -> host.tick(200));

        // The portal stands at z 32.5 and leads 64 ahead and 80 up: the deck went in at y 70.5.
        List<ServerSubLevel> hulls = TestServer.hulls(host.overworld);
        assertEquals(1, hulls.size());
        ServerSubLevel deck = hulls.getFirst();
        Vector3d pivot = deck.logicalPose().position();
        assertEquals(150.5, pivot.y, 1e-6);
        assertTrue(pivot.z > 96.5 + 4.5, "deck wholly past the destination plane: " + pivot);
        // Still cruising at 4 b/s along +z after the crossing.
        assertEquals(4.0, deck.latestLinearVelocity.z, 1e-6);
        assertTrue(log.contains("teleported through portal"), log);

        // The player rode it: on the deck's top, moving with it.
        assertSame(deck, host.player.sable$getTrackingSubLevel());
        assertEquals(151.0, host.player.getY(), 1e-6);
        assertEquals(pivot.z, host.player.getZ(), 1e-6);
        assertTrue(deck.getTrackingPlayers().contains(host.player.getUUID()));
    }
}
