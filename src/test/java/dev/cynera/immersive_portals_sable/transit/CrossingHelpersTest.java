package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** The crossing helpers the transit rests on, driven the way the transit drives them. */
class CrossingHelpersTest {

    private static int blocks(ServerLevel level, BoundingBox3ic box) {
        int count = 0;
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()),
                new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            count += level.getBlockState(pos).isAir() ? 0 : 1;
        }
        return count;
    }

    /** World offset of the hull's plot-box centre from its pivot, to 1e-6. */
    private static Vec3 centreOffset(ServerSubLevel hull) {
        BoundingBox3ic box = hull.getPlot().getBoundingBox();
        Vec3 centre = hull.logicalPose().transformPosition(new Vec3((box.minX() + box.maxX() + 1) / 2.0,
                (box.minY() + box.maxY() + 1) / 2.0, (box.minZ() + box.maxZ() + 1) / 2.0));
        Vector3d pivot = new Vector3d(hull.logicalPose().position());
        return new Vec3(Math.round((centre.x - pivot.x) * 1e6) / 1e6, Math.round((centre.y - pivot.y) * 1e6) / 1e6,
                Math.round((centre.z - pivot.z) * 1e6) / 1e6);
    }

    /** Slot of a hull's plot in its container's grid. */
    private static int[] slotOf(SubLevelContainer container, ServerSubLevel hull) {
        ChunkPos plot = hull.getPlot().plotPos;
        return new int[] {plot.x - container.getOrigin().x, plot.z - container.getOrigin().y};
    }

    /** SubLevelDriveSignals: a deck drifting across the plane below the crossing speed crosses only while driven. */
    @Test
    void slowDeckCrossesOnlyWhileDriven() {
        // Nobody aboard, nothing dragging it: the drifting deck stays in this frame.
        TestServer idle = TestServer.start();
        idle.run("cynera transit stage same");
        idle.player.teleportTo(0.5, 64.0, -40.0);
        ServerSubLevel drifting = TestServer.hulls(idle.overworld).getFirst();
        idle.run("cynera transit go 0.5");
        idle.tick(1100);  // from z 8.5 at 0.5 b/s: 27.5 blocks, past the plane (z 32.5)
        assertTrue(drifting.logicalPose().position().z > 33.0);
        assertTrue(drifting.logicalPose().position().y < 100.0);

        // The same drift while a staff drags it (a drag packet each tick) is taken through (plane y 74 -> 154).
        TestServer dragged = TestServer.start();
        dragged.run("cynera transit stage same");
        dragged.player.teleportTo(0.5, 64.0, -40.0);
        ServerSubLevel held = TestServer.hulls(dragged.overworld).getFirst();
        dragged.run("cynera transit go 0.5");
        for (int i = 0; i < 1100; i++) {
            SubLevelDriveSignals.noteStaffDrag(held.getUniqueId());
            dragged.tick(1);
        }
        assertTrue(held.logicalPose().position().y > 140.0);
    }

    /** SubLevelSlotRelocation and SubLevelArrivalForces: a nether crossing into a taken slot. */
    @Test
    void takenSlotIsAvoidedAndArrivalForcesReplayOnce() {
        TestServer host = TestServer.start();
        host.run("cynera transit stage nether");
        ServerSubLevel departing = TestServer.hulls(host.overworld).getFirst();
        int deckBlocks = blocks(host.overworld, departing.getPlot().getBoundingBox());
        Vec3 offset = centreOffset(departing);
        SubLevelContainer nether = SubLevelContainer.getContainer(host.nether);
        int[] source = slotOf(SubLevelContainer.getContainer(host.overworld), departing);
        ServerSubLevel occupant = (ServerSubLevel) nether.allocateSubLevel(UUID.randomUUID(), source[0], source[1], new Pose3d());
        host.run("cynera transit go 4");
        ServerSubLevel arrived = null;
        for (int i = 0; i < 300 && arrived == null; i++) {
            host.tick(1);
            arrived = (ServerSubLevel) nether.getSubLevel(departing.getUniqueId());
        }

        // Re-homed in another slot, its content shifted along, and still where the portal put it.
        int[] landed = slotOf(nether, arrived);
        assertFalse(landed[0] == source[0] && landed[1] == source[1]);
        assertEquals(deckBlocks, blocks(host.nether, arrived.getPlot().getBoundingBox()));
        assertEquals(176.5, arrived.logicalPose().position().y, 1.0e-6);
        // The rotation point moved with the content: the deck's blocks sit where they sat around the pivot.
        assertEquals(offset, centreOffset(arrived));

        // Sable's first force pass after the arrival: queued lift is captured; the next pass gets it back, once.
        ForceGroup lift = new ForceGroup();
        Vector3d force = new Vector3d(0.0, 12.0, 0.0);
        arrived.getOrCreateQueuedForceGroup(lift).getForceTotal().applyLinearAndAngularImpulse(force, new Vector3d());
        SubLevelArrivalForces.beforeQueuedForces(arrived);
        arrived.applyQueuedForces();
        SubLevelArrivalForces.beforeQueuedForces(arrived);
        assertEquals(force, arrived.getQueuedForceGroups().get(lift).getForceTotal().getLocalForce());
        arrived.applyQueuedForces();
        SubLevelArrivalForces.beforeQueuedForces(arrived);
        assertNull(arrived.getQueuedForceGroups().get(lift));
        // A hull that did not arrive is never touched.
        occupant.getOrCreateQueuedForceGroup(lift).getForceTotal().applyLinearAndAngularImpulse(force, new Vector3d());
        SubLevelArrivalForces.beforeQueuedForces(occupant);
        occupant.applyQueuedForces();
        SubLevelArrivalForces.beforeQueuedForces(occupant);
        assertNull(occupant.getQueuedForceGroups().get(lift));
    }

    /** PortalApertureCrossSection: what counts as a laterally exact crossing, and as reaching the aperture. */
    @Test
    void lateralExactnessAndApertureOverlap() {
        Portal door = Portal.ENTITY_TYPE.create(new ServerLevel(new MinecraftServer(), Level.OVERWORLD));
        door.setOriginPos(new Vec3(0.0, 65.0, 0.0));
        door.setOrientationAndSize(new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), 3.0, 3.0);
        Quaterniond level = new Quaterniond();
        Vector3d last = new Vector3d(0.0, 65.0, -1.0);

        assertTrue(PortalApertureCrossSection.crossingIsLaterallyExact(door, new Vector3d(0.0, 65.0, -0.5), last, level, level));
        assertTrue(PortalApertureCrossSection.crossingIsLaterallyExact(door, new Vector3d(0.0, 65.0, -1.0), last, level, level));
        // 0.5 along the normal, 0.4 sideways: 0.78 of the motion, under the 0.85 share.
        assertFalse(PortalApertureCrossSection.crossingIsLaterallyExact(door, new Vector3d(0.4, 65.0, -0.5), last, level, level));
        // 0.2 along the normal and 0.1 sideways passes (0.89); the same straight step while turning 3 degrees does not.
        assertTrue(PortalApertureCrossSection.crossingIsLaterallyExact(door, new Vector3d(0.1, 65.0, -0.8), last, level, level));
        assertFalse(PortalApertureCrossSection.crossingIsLaterallyExact(door, new Vector3d(0.0, 65.0, -0.5), last,
                new Quaterniond().rotationY(Math.toRadians(3.0)), level));
        // A full turn back to the same orientation is no turn.
        assertTrue(PortalApertureCrossSection.crossingIsLaterallyExact(door, new Vector3d(0.0, 65.0, -0.5), last,
                new Quaterniond(0.0, 0.0, 0.0, -1.0), level));

        // A 1x1 bar through the plane inside the doorway, beside it, and wholly in front but touching the plane.
        assertTrue(PortalApertureCrossSection.overlapsAperture(door, box(-0.5, 64.5, -2.0, 0.5, 65.5, 2.0), 0.0, 0.05));
        assertFalse(PortalApertureCrossSection.overlapsAperture(door, box(2.0, 64.5, -2.0, 3.0, 65.5, 2.0), 0.0, 0.05));
        assertTrue(PortalApertureCrossSection.overlapsAperture(door, box(2.0, 64.5, -2.0, 3.0, 65.5, 2.0), 0.6, 0.05));
        assertTrue(PortalApertureCrossSection.overlapsAperture(door, box(-0.5, 64.5, -3.0, 0.5, 65.5, -0.02), 0.0, 0.05));
        assertFalse(PortalApertureCrossSection.overlapsAperture(door, box(-0.5, 64.5, -3.0, 0.5, 65.5, -0.2), 0.0, 0.05));
        double[] cut = PortalApertureCrossSection.crossSectionExtents(door, box(-0.5, 64.0, -2.0, 1.5, 65.5, 2.0), 0.05);
        assertEquals(-1.5, cut[0], 1.0e-9);  // axisW is -x: x 1.5 is w -1.5
        assertEquals(0.5, cut[1], 1.0e-9);
        assertEquals(-1.0, cut[2], 1.0e-9);
        assertEquals(0.5, cut[3], 1.0e-9);
    }

    private static Vector3d[] box(double x0, double y0, double z0, double x1, double y1, double z1) {
        Vector3d[] corners = new Vector3d[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = new Vector3d((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
        }
        return corners;
    }
}
