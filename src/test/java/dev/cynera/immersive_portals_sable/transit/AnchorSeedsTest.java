/*
 * Checks that the entry side the server records for a hull at a doorway shows up on a client copy
 * of that hull. The copy lives in a separate new ClientLevel and shares only the deck's UUID.
 * Before the transit runs, the copy has no keep direction. The server is then ticked until it
 * records one at the doorway's origin and normal. The client copy must then report the same
 * direction, which is the entry side facing -z.
 */
package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.cynera.TestServer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** The entry side the server records at a doorway reaches the client through the anchor seeds. */
class AnchorSeedsTest {

    @Test
    void theServersEntrySideIsSeededToTheClient() {
        TestServer host = TestServer.start();
        host.run("cynera transit stage same");
        ServerSubLevel deck = TestServer.hulls(host.overworld).getFirst();
        Portal door = host.overworld.getEntitiesOfClass(Portal.class, new AABB(-64, 0, -64, 64, 256, 64)).getFirst();
        Vec3 point = door.getOriginPos();
        // The copy has a fresh plot at chunk 0,0 and an identity pose, so anything it reports must
        // have arrived through the seeds.
        ClientSubLevel clientCopy = new ClientSubLevel(new ClientLevel(Level.OVERWORLD), deck.getUniqueId(),
                new ClientLevelPlot(new ChunkPos(0, 0), 2), new Pose3d());
        // Checking for null first shows that a later non-null result was not already present
        // before the transit.
        assertNull(SubLevelTransitAnchors.keepDirectionAt(clientCopy, Level.OVERWORLD, point, door.getNormal()));

        host.run("cynera transit go 4");
        // The loop stops on the first tick the server reports a keep direction, with a cap of 200
        // ticks. If it never records one, the check below fails.
        for (int tick = 0; tick < 200 && SubLevelTransitAnchors.keepDirectionAt(deck, Level.OVERWORLD, point, door.getNormal()) == null; tick++) {
            host.tick(1);
        }
        Vec3 serverKeep = SubLevelTransitAnchors.keepDirectionAt(deck, Level.OVERWORLD, point, door.getNormal());
        assertNotNull(serverKeep, "the server recorded the doorway");
        Vec3 clientKeep = SubLevelTransitAnchors.keepDirectionAt(clientCopy, Level.OVERWORLD, point, door.getNormal());
        assertNotNull(clientKeep, "seeded to the client");
        // A dot product of 1 shows the client vector points the same way as the server's, whose z
        // of -1 makes it a unit vector.
        assertEquals(1.0, clientKeep.dot(serverKeep), 1e-9);
        // The deck came from -z: the kept side is the entry side.
        assertEquals(-1.0, serverKeep.z, 1e-9);
    }
}
