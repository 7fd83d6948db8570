package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.junit.jupiter.api.Test;

/** The lab's deck, driven into a nether portal, is re-homed in the nether's container and leaves the overworld's, its riders carried. */
class SubLevelCrossDimensionTransferTest {

    private static int blocks(ServerLevel level, BoundingBox3ic box) {
        int count = 0;
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()),
                new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            count += level.getBlockState(pos).isAir() ? 0 : 1;
        }
        return count;
    }

    @Test
    void drivenHullMovesIntoTheNether() {
        TestServer host = TestServer.start();
        host.run("cynera transit stage nether");
        ServerSubLevel departing = TestServer.hulls(host.overworld).getFirst();
        UUID id = departing.getUniqueId();
        BoundingBox3ic plot = departing.getPlot().getBoundingBox();
        int deckBlocks = blocks(host.overworld, plot);
        ArmorStand stand = new ArmorStand(host.overworld, host.player.getX() + 2, host.player.getY(), host.player.getZ() - 3);
        host.overworld.addFreshEntity(stand);
        host.run("cynera transit go 4");
        host.tick(200);

        assertTrue(TestServer.hulls(host.overworld).isEmpty());
        assertTrue(departing.isRemoved());
        assertEquals(0, blocks(host.overworld, plot));
        ServerSubLevel arrived = TestServer.hulls(host.nether).getFirst();
        assertEquals(id, arrived.getUniqueId());
        assertEquals(deckBlocks, blocks(host.nether, arrived.getPlot().getBoundingBox()));
        // The portal maps y 74 to 180: the deck cruises on at y 176.5 past the nether plane (z 32.5).
        assertEquals(176.5, arrived.logicalPose().position().y, 1e-6);
        assertTrue(arrived.logicalPose().position().z > 32.5 + 4.5);
        // The player stepped through on its own and stands on the arrived deck.
        assertSame(host.nether, host.player.level());
        assertSame(arrived, host.player.sable$getTrackingSubLevel());
        // The armor stand at the back of the deck, not yet through when the hull crossed, was carried with it.
        assertSame(host.nether, stand.level());
        assertEquals(host.player.getZ() - 3, stand.getZ(), 1e-6);
    }
}
