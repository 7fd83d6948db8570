package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.cynera.ModLoad;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** The lab's deck, driven through a same-dimension portal, ends on its far side with its rider. */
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

    @Test
    void slowUndrivenHullJustArrivedStaysBeforeTheNextPortal() {
        TestServer host = TestServer.start();
        host.run("cynera transit stage same");
        host.run("cynera transit go 4");
        host.tick(200);
        ServerSubLevel deck = TestServer.hulls(host.overworld).getFirst();

        // Nobody aboard, drifting at 2 b/s: past the plain bar, short of the bar for a hull that has just arrived.
        host.player.teleportTo(0.5, 64.0, 0.5);
        host.player.sable$setTrackingSubLevel(null);
        host.run("cynera transit go 2");
        Vector3d pivot = new Vector3d(deck.logicalPose().position());
        Portal next = Portal.ENTITY_TYPE.create(host.overworld);
        next.setOriginPos(new Vec3(pivot.x, pivot.y, pivot.z + 2.0));
        next.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 9.0, 9.0);
        next.setDestinationDimension(host.overworld.dimension());
        next.setDestination(new Vec3(pivot.x, pivot.y + 40.0, pivot.z + 2.0));
        host.overworld.addFreshEntity(next);
        String log = ModLoad.capturedLog(() -> host.tick(40));

        assertEquals(pivot.y, deck.logicalPose().position().y, 1e-6, log);
        assertTrue(log.contains("staying put"), log);
    }
}
