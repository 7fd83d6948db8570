package dev.cynera.immersive_portals_sable.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.shaders.Uniform;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;
import dev.cynera.immersive_portals_sable.mixin.SableSubLevelClipMixin;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * A 3x1x3 hull, yawed 90 degrees, straddles a 3x3 doorway (plane z -50, normal -z) leading 200 blocks on
 * along -z; it entered from the front (its pivot is at z -50.5). SableSubLevelClipMixin's draw-time choices are
 * asked through its plane selection (GL state itself is engine work): the direct draw keeps the entry side and the
 * uniform gets that plane in plot space; inside the pass of the way back, the projected re-draw shows nothing.
 */
class StraddleClipTest {
    private static final double CAM_X = -100.5;
    private static final double CAM_Y = 67.0;
    private static final double CAM_Z = -60.0;

    private static Portal portal(ClientLevel level, Vec3 origin, Vec3 axisW, Vec3 dest) {
        Portal portal = Portal.ENTITY_TYPE.create(level);
        portal.setOriginPos(origin);
        portal.setDestinationDimension(level.dimension());
        portal.setDestination(dest);
        portal.setOrientationAndSize(axisW, new Vec3(0.0, 1.0, 0.0), 3.0, 3.0);
        level.addFreshEntity(portal);
        return portal;
    }

    /** The clip the mixin chooses for one draw (null: unclipped). */
    private static double[] clipFor(ClientSubLevel hull, Pose3dc pose) throws Exception {
        Method choose = SableSubLevelClipMixin.class.getDeclaredMethod("mic$equationFor",
                ClientSubLevel.class, Pose3dc.class, double.class, double.class, double.class);
        choose.setAccessible(true);
        return (double[]) choose.invoke(new SableSubLevelClipMixin() {
        }, hull, pose, CAM_X, CAM_Y, CAM_Z);
    }

    private static double side(double[] equation, double x, double y, double z) {
        return equation[0] * (x - CAM_X) + equation[1] * (y - CAM_Y) + equation[2] * (z - CAM_Z) + equation[3];
    }

    @SuppressWarnings("unchecked")
    @Test
    void hullIsClippedAtThePortalPlaneAndNotShownPastIt() throws Exception {
        ModLoad.mods("sable", "imm_ptl");
        ModLoad load = ModLoad.construct();
        new CyneRaClient(load.container);
        load.modBus.post(new RegisterPayloadHandlersEvent());
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        ClientWorldLoader.loadWorld(level);

        Portal door = portal(level, new Vec3(-100.5, 65.5, -50.0), new Vec3(-1.0, 0.0, 0.0), new Vec3(-100.5, 65.5, -250.0));
        ClientLevelPlot plot = new ClientLevelPlot(new ChunkPos(0, 0), 2);
        plot.setBoundingBox(new BoundingBox3i(1, 64, 1, 3, 64, 3));
        Pose3d pose = new Pose3d();
        pose.rotationPoint().set(2.5, 64.5, 2.5);
        pose.position().set(-100.5, 65.5, -50.5);
        pose.orientation().rotationY(Math.PI / 2);
        ClientSubLevel hull = new ClientSubLevel(level, UUID.randomUUID(), plot, pose);

        // Direct draw: the plane is the doorway's, the entry side (z < -50) is kept, the departed bow is cut.
        assertSame(door, SubLevelStraddle.findStraddledPortal(hull, hull.renderPose()));
        double[] direct = clipFor(hull, hull.renderPose());
        assertTrue(side(direct, -100.5, 65.5, -51.9) > 0.0);
        assertTrue(side(direct, -100.5, 65.5, -49.1) < 0.0);
        assertEquals(0.0, side(direct, -100.5, 65.5, -50.0), 0.01);
        // Uploaded for the hull's own (plot-space) vertices: yawed 90 degrees, world -z is plot +x.
        float[] uploaded = new float[4];
        SubLevelClipPlane.upload(new Uniform("ClippingEquation", 4) {
            @Override
            public void set(float x, float y, float z, float w) {
                uploaded[0] = x;
                uploaded[1] = y;
                uploaded[2] = z;
                uploaded[3] = w;
            }
        }, direct, hull.renderPose());
        assertArrayEquals(new float[] {1.0F, 0.0F, 0.0F, (float) direct[3]}, uploaded, 1.0E-5F);

        // The image drawn through the doorway sits at its destination, turned as the doorway turns.
        door.setRotationTransformationD(qouteall.q_misc_util.my_util.DQuaternion.rotationByDegrees(new Vec3(0.0, 1.0, 0.0), 90.0));
        Pose3d image = SubLevelStraddle.mapThroughPortal(hull.renderPose(), door);
        assertEquals(-100.5 - 0.5, image.position().x, 1.0E-9);  // 0.5 before the plane, turned onto -x
        assertEquals(-250.0, image.position().z, 1.0E-9);
        Vector3d plotX = image.orientation().transform(new Vector3d(1.0, 0.0, 0.0));
        assertEquals(-1.0, plotX.x, 1.0E-9);  // plot +x: world -z at the doorway, then turned 90 degrees onto -x
        door.setRotationTransformationD(null);

        // Inside the pass of a doorway that opens out of the hull's crossing plane onto its departed side (+z),
        // the hull's projected re-draw shows nothing.
        Portal back = portal(level, new Vec3(-100.5, 65.5, -250.0), new Vec3(-1.0, 0.0, 0.0), new Vec3(-100.5, 65.5, -50.0));
        Field layers = PortalRendering.class.getDeclaredField("PORTAL_LAYERS");
        layers.setAccessible(true);
        ((List<Portal>) layers.get(null)).add(back);
        SubLevelStraddleState.push(hull, SubLevelStraddle.mapThroughPortal(hull.renderPose(), back), back);
        try {
            double[] reDraw = clipFor(hull, hull.renderPose());
            assertTrue(side(reDraw, CAM_X, CAM_Y, CAM_Z) < 0.0 && reDraw[0] == 0.0 && reDraw[1] == 0.0 && reDraw[2] == 0.0);
        } finally {
            SubLevelStraddleState.pop();
            ((List<Portal>) layers.get(null)).clear();
        }

        // Once the hull has wholly passed the doorway it is drawn unclipped.
        hull.logicalPose().position().set(-100.5, 65.5, -46.0);
        hull.renderPose(1.0F);
        assertNull(clipFor(hull, hull.renderPose()));
    }
}
