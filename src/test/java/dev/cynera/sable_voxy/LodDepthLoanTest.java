/*
 * Builds plain classes shaped like voxy's render system (framebuffer, Iris pipeline data,
 * viewport) and checks how LodDepthLoan.borrow reads them. A RenderFrameEvent.Pre posted on the
 * NeoForge bus starts each frame, and within a frame the first borrow's result is reused. The test
 * also checks three null cases: voxy rendering into vanilla's depth, a pipeline without the Iris
 * shape, and a reflective failure. After such a failure, borrow keeps returning null even for a
 * well-formed system in later frames.
 */
package dev.cynera.sable_voxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;

import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LodDepthLoanTest {

    // The shape of voxy's render system that VoxyLodDepth reads by reflection.
    public static final class Texture {
        /**
         * The expected depthTexture, 7, comes from this id.
         */
        public int id = 7;
    }

    public static final class Framebuffer {
        public Texture getDepthTex() {
            return new Texture();
        }
    }

    public static final class PackData {
        public boolean renderToVanillaDepth;
        public boolean useViewportDims = true;
    }

    public static final class IrisPipeline {
        PackData data = new PackData();
        Framebuffer fb = new Framebuffer();
        Framebuffer fbTranslucent = new Framebuffer();
    }

    public static final class Viewport {
        public int width = 320;
        public int height = 200;
        /**
         * The projection (scale 2) and MVP (scale 4) differ, so the derived lodToVanilla is
         * checkable; the test expects a uniform 0.5 scale.
         */
        public Matrix4f vanillaProjection = new Matrix4f().scale(2);
        public Matrix4f modelView = new Matrix4f();
        public Matrix4f MVP = new Matrix4f().scale(4);
    }

    public static final class RenderSystem {
        Object pipeline = new IrisPipeline();
        /**
         * viewportReads counts getViewport calls, which shows whether borrow reused the frame's
         * result or read again.
         */
        int viewportReads;

        public Viewport getViewport() {
            viewportReads++;
            return new Viewport();
        }
    }

    /** A frame starts: NeoForge posts RenderFrameEvent.Pre on the game bus. */
    private static void frameStart() {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
    }

    @Test
    void readsOncePerFrameAndAgainAfterFrameStart() {
        ModLoad.mods("cynera", "sable", "voxy", "iris");
        new CyneRaClient(ModLoad.construct().container);
        RenderSystem voxy = new RenderSystem();
        frameStart();
        VoxyLodDepth.Frame frame = LodDepthLoan.borrow(voxy);
        assertNotNull(frame);
        assertEquals(7, frame.depthTexture);
        assertEquals(320, frame.width);
        assertTrue(frame.cornerOnly);
        assertArrayEquals(new Matrix4f().scale(0.5f).get(new float[16]), frame.lodToVanilla, 1e-6f);
        LodDepthLoan.borrow(voxy);
        // The second borrow in the same frame did not call getViewport, so the first result was
        // reused.
        assertEquals(1, voxy.viewportReads, "one read per frame");

        frameStart();
        ((IrisPipeline) voxy.pipeline).data.renderToVanillaDepth = true;
        assertNull(LodDepthLoan.borrow(voxy), "voxy draws into vanilla's depth: nothing to lend");
        // A null result is also stable for the rest of the frame.
        assertNull(LodDepthLoan.borrow(voxy));

        frameStart();
        voxy.pipeline = new Object();
        assertNull(LodDepthLoan.borrow(voxy), "the plain pipeline has no LOD depth");
        // Still 1: the plain-object pipeline was rejected without reading the viewport.
        assertEquals(1, voxy.viewportReads);

        frameStart();
        // A bare Object has no pipeline field, so the reflective read fails.
        assertNull(LodDepthLoan.borrow(new Object()), "no pipeline field: a reflective failure");
        frameStart();
        RenderSystem later = new RenderSystem();
        assertNull(LodDepthLoan.borrow(later), "the loan stays off");
        // Zero reads on a fresh, well-formed system shows the failure switched borrowing off for
        // later frames, not just for that call.
        assertEquals(0, later.viewportReads);
    }
}
