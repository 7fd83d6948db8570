/*
 * Tests how SubLevelTransitAnchors records and answers which side of a portal plane a hull belongs
 * on. Each test first calls observe with the hull, the portal, the level and a pivot point, then
 * queries the record. keepDirectionAt gives the kept direction at the entry plane and at the
 * destination plane. The spanning and fully-passed queries take a hull's eight world corners and
 * return the anchored planes or doorways those corners relate to. blocksPassDraw decides which
 * face of a two-faced frame is vetoed. The reload test checks that a record outlasts
 * simulateReloadForSelfTest even when the pivot later sits on the other side.
 */
package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * A 3x3 doorway standing across z at the origin (its normal -z, as the self-tests build it), leading
 * 100 blocks further along z in the same dimension; hulls are 1x1 bars along z.
 */
class SubLevelTransitAnchorsTest {
    /**
     * DOOR is the centre of the entry doorway and DEST is where it leads. With the 3x3 size set in
     * portal(), the doorway spans x -1 to 2 and y 64 to 67 in the plane z 0.
     */
    private static final Vec3 DOOR = new Vec3(0.5, 65.5, 0.0);
    private static final Vec3 DEST = new Vec3(0.5, 65.5, 100.0);

    /**
     * Immersive Portals takes the normal as the width axis crossed with the height axis. With
     * axisW (-1,0,0) and up (0,1,0) that gives (0,0,-1); with axisW (1,0,0) it gives (0,0,+1),
     * which is how the back face is built in the two-faced frame test.
     */
    private static Portal portal(Level level, Vec3 axisW) {
        Portal portal = Portal.ENTITY_TYPE.create(level);
        portal.setOriginPos(DOOR);
        portal.setDestinationDimension(level.dimension());
        portal.setDestination(DEST);
        portal.setOrientationAndSize(axisW, new Vec3(0.0, 1.0, 0.0), 3.0, 3.0);
        return portal;
    }

    /**
     * Each hull gets a fresh random UUID and an identity pose, so its plot box alone places it.
     * The anchor record is looked up through that UUID.
     */
    private static ServerSubLevel serverHull(ServerLevel level, BoundingBox3i plotBox) {
        ServerLevelPlot plot = new ServerLevelPlot(new ChunkPos(0, 0), 2);
        plot.setBoundingBox(plotBox);
        return new ServerSubLevel(level, UUID.randomUUID(), plot, new Pose3d());
    }

    /** The 8 corners of the box [x0,x1] x [y0,y1] x [z0,z1]. */
    private static Vector3d[] box(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z. For example, i = 5 (binary 101)
        // gives (x1, y0, z1). All eight combinations appear exactly once.
        Vector3d[] corners = new Vector3d[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = new Vector3d((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
        }
        return corners;
    }

    @Test
    void entrySideIsRecordedAndHeld() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        Portal door = portal(level, new Vec3(-1.0, 0.0, 0.0));
        // These two hulls are built identically; only the pivot passed to observe tells them
        // apart.
        ServerSubLevel fromFront = serverHull(level, new BoundingBox3i(0, 65, -3, 0, 65, 2));
        ServerSubLevel fromBack = serverHull(level, new BoundingBox3i(0, 65, -3, 0, 65, 2));

        // A pivot at z -2 lies on the normal (-z) side of the plane z 0, so this hull counts as
        // entering from the front.
        SubLevelTransitAnchors.observe(fromFront, door, level, new Vector3d(0.5, 65.5, -2.0));
        SubLevelTransitAnchors.observe(fromBack, door, level, new Vector3d(0.5, 65.5, 2.0));
        // Entered from the -z (front) side, the kept side is -z; from the back, +z.
        assertEquals(-1.0, SubLevelTransitAnchors.keepDirectionAt(fromFront, level.dimension(), DOOR, door.getNormal()).z, 1e-9);
        assertEquals(1.0, SubLevelTransitAnchors.keepDirectionAt(fromBack, level.dimension(), DOOR, door.getNormal()).z, 1e-9);

        // The pivot moving through the plane does not re-derive the side.
        SubLevelTransitAnchors.observe(fromFront, door, level, new Vector3d(0.5, 65.5, 2.0));
        assertEquals(-1.0, SubLevelTransitAnchors.keepDirectionAt(fromFront, level.dimension(), DOOR, door.getNormal()).z, 1e-9);
        // The destination plane keeps the exit direction (+z here).
        assertEquals(1.0, SubLevelTransitAnchors.keepDirectionAt(fromFront, level.dimension(), DEST, new Vec3(0.0, 0.0, 1.0)).z, 1e-9);
        // Nothing recorded elsewhere.
        assertNull(SubLevelTransitAnchors.keepDirectionAt(fromFront, level.dimension(), new Vec3(40.0, 65.5, 0.0), door.getNormal()));
        // The record is kept per dimension: the same point and normal in the nether give null.
        assertNull(SubLevelTransitAnchors.keepDirectionAt(fromFront, Level.NETHER, DOOR, door.getNormal()));
    }

    @Test
    void recordSurvivesSimulatedReload() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        Portal door = portal(level, new Vec3(-1.0, 0.0, 0.0));
        ServerSubLevel hull = serverHull(level, new BoundingBox3i(0, 65, -3, 0, 65, 2));
        SubLevelTransitAnchors.observe(hull, door, level, new Vector3d(0.5, 65.5, -2.0));
        // The exit direction passed at DEST is +z, matching the same-dimension translation of 100
        // blocks along z.
        Vec3 exit = new Vec3(0.0, 0.0, 1.0);
        Vec3 before = SubLevelTransitAnchors.keepDirectionAt(hull, level.dimension(), DEST, exit);
        assertNotNull(before);

        SubLevelTransitAnchors.simulateReloadForSelfTest(hull);
        // Parked in the mouth with the pivot behind the arrival plane: a pivot-side guess would mirror the record.
        SubLevelTransitAnchors.observe(hull, door, level, new Vector3d(0.5, 65.5, 2.0));
        Vec3 after = SubLevelTransitAnchors.keepDirectionAt(hull, level.dimension(), DEST, exit);
        assertNotNull(after);
        // A dot product above 0.9 keeps the post-reload direction within about 26 degrees of the
        // pre-reload one. A side re-derived from the pivot at +2 would point the other way and
        // give a dot product near -1.
        assertTrue(after.dot(before) > 0.9);
        // The entry plane's side also survives the reload unchanged.
        assertEquals(-1.0, SubLevelTransitAnchors.keepDirectionAt(hull, level.dimension(), DOOR, door.getNormal()).z, 1e-9);
    }

    @Test
    void spanningQueriesFallSilentClearOfTheRectangle() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        Portal door = portal(level, new Vec3(-1.0, 0.0, 0.0));
        ServerSubLevel hull = serverHull(level, new BoundingBox3i(0, 65, -3, 0, 65, 2));
        SubLevelTransitAnchors.observe(hull, door, level, new Vector3d(0.5, 65.5, -2.0));
        UUID id = hull.getUniqueId();

        // This box straddles z 0 and lies inside the doorway rectangle (x -1..2, y 64..67), so it
        // both spans the plane and fits the rectangle.
        Vector3d[] inDoorway = box(0.0, 65.0, -3.0, 1.0, 66.0, 3.0);
        SubLevelTransitAnchors.AnchoredPlane plane = SubLevelTransitAnchors.anchoredPlaneSpanning(id, level.dimension(), inDoorway);
        assertNotNull(plane);
        assertEquals(0.0, plane.point().z, 1e-9);
        // The returned plane keeps the -z side recorded at the front entry, not a side taken from
        // the corners.
        assertEquals(-1.0, plane.keep().z, 1e-9);
        assertFalse(SubLevelTransitAnchors.anchoredDoorwaysSpanning(id, level.dimension(), inDoorway).isEmpty());

        // Hoisted 8 blocks: still spanning the plane's z, but clear of the 3-tall doorway.
        Vector3d[] hoisted = box(0.0, 73.0, -3.0, 1.0, 74.0, 3.0);
        assertNull(SubLevelTransitAnchors.anchoredPlaneSpanning(id, level.dimension(), hoisted));
        assertTrue(SubLevelTransitAnchors.anchoredDoorwaysSpanning(id, level.dimension(), hoisted).isEmpty());
        // A null corner array gives null rather than throwing.
        assertNull(SubLevelTransitAnchors.anchoredPlaneSpanning(id, level.dimension(), null));
    }

    @Test
    void fullyPassedDoorwayIsFound() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        Portal door = portal(level, new Vec3(-1.0, 0.0, 0.0));
        ServerSubLevel hull = serverHull(level, new BoundingBox3i(0, 65, -3, 0, 65, 2));
        SubLevelTransitAnchors.observe(hull, door, level, new Vector3d(0.5, 65.5, -2.0));
        UUID id = hull.getUniqueId();
        // A single observe is enough for the hull's UUID to have recorded anchors.
        assertTrue(SubLevelTransitAnchors.hasRecordedAnchors(id));

        // Straddling: not passed. Wholly 1 block past (+z): passed. 6 blocks past: beyond the depth range.
        assertTrue(SubLevelTransitAnchors.anchoredDoorwaysFullyPassed(id, level.dimension(), box(0, 65, -3, 1, 66, 3), 0.25, 2.5).isEmpty());
        List<SubLevelTransitAnchors.AnchoredDoorway> passed =
                SubLevelTransitAnchors.anchoredDoorwaysFullyPassed(id, level.dimension(), box(0, 65, 1, 1, 66, 7), 0.25, 2.5);
        assertEquals(1, passed.size());
        assertEquals(0.0, passed.get(0).point().z, 1e-9);
        // The passed doorway carries its rectangle, not only its plane.
        assertTrue(passed.get(0).hasRect());
        assertTrue(SubLevelTransitAnchors.anchoredDoorwaysFullyPassed(id, level.dimension(), box(0, 65, 6, 1, 66, 12), 0.25, 2.5).isEmpty());
        // Wholly before the plane is not "passed" either.
        assertTrue(SubLevelTransitAnchors.anchoredDoorwaysFullyPassed(id, level.dimension(), box(0, 65, -7, 1, 66, -1), 0.25, 2.5).isEmpty());
    }

    @Test
    void exactlyOneFaceOfATwoFacedFrameBlocks() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Portal front = portal(level, new Vec3(-1.0, 0.0, 0.0));
        // Same origin and size as front but the opposite width axis, so it is the other face of
        // the same frame, with normal +z.
        Portal back = portal(level, new Vec3(1.0, 0.0, 0.0));
        ClientLevelPlot plot = new ClientLevelPlot(new ChunkPos(0, 0), 2);
        plot.setBoundingBox(new BoundingBox3i(0, 65, -3, 0, 65, 2));
        Pose3d pose = new Pose3d();
        pose.position().set(0.0, 0.0, 0.5);
        ClientSubLevel hull = new ClientSubLevel(level, UUID.randomUUID(), plot, pose);

        // Nothing recorded yet: the pivot fallback (pivot at z 0.5, past the front face) decides.
        boolean frontBlocked = SubLevelTransitAnchors.blocksPassDraw(hull, front);
        // With no record, the two faces must disagree, whichever one blocks; the exact choice is
        // left to the pivot fallback.
        assertNotEquals(frontBlocked, SubLevelTransitAnchors.blocksPassDraw(hull, back));

        // Recorded from the front (entered from -z): the back face's pass is the one vetoed.
        SubLevelTransitAnchors.observe(hull, front, level, new Vector3d(0.5, 65.5, -2.0));
        // Once a front entry is recorded, the front face draws and only the back face is vetoed,
        // whatever the pivot fallback chose.
        assertFalse(SubLevelTransitAnchors.blocksPassDraw(hull, front));
        assertTrue(SubLevelTransitAnchors.blocksPassDraw(hull, back));
    }
}
