package dev.cynera.immersive_portals_sable.mixin;

import dev.ryanhcode.sable.render.water_occlusion.WaterOcclusionRenderer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Restores GL state around Sable's {@code WaterOcclusionRenderer.preRenderTranslucent} while a
 * portal is being rendered.
 *
 * <p>The draw and read framebuffer bindings, the cull-face mode and the depth-clamp flag are
 * captured at the head of the call and put back at its return, so the portal render continues
 * with the state it had before the water occlusion pass. Outside portal rendering
 * ({@code PortalRendering.isRendering()} false) nothing is touched.
 */
@Mixin(value = WaterOcclusionRenderer.class, remap = false)
public abstract class WaterOcclusionPortalGlStateMixin {

    @Unique
    private boolean micimmptl$guarded;

    @Unique
    private int micimmptl$drawFbo;

    @Unique
    private int micimmptl$readFbo;

    @Unique
    private int micimmptl$cullFaceMode;

    @Unique
    private boolean micimmptl$depthClamp;

    @Inject(method = "preRenderTranslucent", at = @At("HEAD"))
    private void micimmptl$captureGlState(CallbackInfo ci) {
        micimmptl$guarded = PortalRendering.isRendering();
        if (!micimmptl$guarded) {
            return;
        }
        micimmptl$drawFbo = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        micimmptl$readFbo = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        micimmptl$cullFaceMode = GL11C.glGetInteger(GL11C.GL_CULL_FACE_MODE);
        micimmptl$depthClamp = GL11C.glIsEnabled(GL32C.GL_DEPTH_CLAMP);
    }

    @Inject(method = "preRenderTranslucent", at = @At("RETURN"))
    private void micimmptl$restoreGlState(CallbackInfo ci) {
        if (!micimmptl$guarded) {
            return;
        }
        micimmptl$guarded = false;
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, micimmptl$drawFbo);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, micimmptl$readFbo);
        GL11C.glCullFace(micimmptl$cullFaceMode);
        if (micimmptl$depthClamp) {
            GL11C.glEnable(GL32C.GL_DEPTH_CLAMP);
        } else {
            GL11C.glDisable(GL32C.GL_DEPTH_CLAMP);
        }
    }
}
