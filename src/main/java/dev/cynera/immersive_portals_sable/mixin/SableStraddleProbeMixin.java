/*
 * Logs, at the head of each chunked sub-level render call, Immersive Portals' clipping state
 * beside GL's own clip-distance flag so the two can be compared. A string built from those values
 * is the dedup key in a static concurrent set that every call and the error path share. The enable
 * flag is read once at class load, so setting the variable later has no effect. With @Pseudo and
 * require = 0, the injection is skipped instead of failing when its target is absent.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.mojang.blaze3d.shaders.Uniform;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.ducks.IEShader;
import qouteall.imm_ptl.core.render.FrontClipping;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Diagnostic probe, active only when the environment variable {@code CYNERA_STRADDLE_PROBE} is set.
 * At the start of {@code renderChunkedSubLevel} it logs the portal-rendering and clipping state
 * (portal pass, portal layer, shader, clipping uniform, Immersive Portals clipping flag, GL clip distance 0
 * and the active clip plane equation), once per distinct combination and for at most 40 combinations.
 */
@Pseudo
@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public abstract class SableStraddleProbeMixin {
    /**
     * Only the variable's presence is checked, not its value.
     */
    private static final boolean MIC$ENABLED = System.getenv("CYNERA_STRADDLE_PROBE") != null;
    /**
     * Holds every key seen so far plus the "error" marker; entries are never removed.
     */
    private static final Set<String> MIC$SEEN = ConcurrentHashMap.newKeySet();

    @Inject(method = "renderChunkedSubLevel", at = @At("HEAD"), require = 0)
    private void mic$probeStraddleState(final RenderType renderType,
                                        final ShaderInstance shader,
                                        final Matrix4f modelView,
                                        final double cameraX,
                                        final double cameraY,
                                        final double cameraZ,
                                        final CallbackInfo ci) {
        // When disabled, each render call costs one static field read.
        if (!MIC$ENABLED) {
            return;
        }
        try {
            final boolean portalPass = PortalRendering.isRendering();
            // The cast throws if the shader lacks the Immersive Portals duck interface, which the
            // catch below handles.
            final Uniform clip = ((IEShader) shader).ip_getClippingEquationUniform();
            final boolean cd0 = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
            // The key leaves out portal id and dimension, so those can change without producing a
            // new log line.
            final String key = portalPass + "|" + PortalRendering.getPortalLayer() + "|" + shader.getName() + "|"
                    + (clip != null) + "|" + FrontClipping.isClippingEnabled + "|" + cd0;
            // The key is added before the size check, so the 40th distinct key (size 40) is logged
            // and the 41st (size 41) is not; the "error" marker, once added, also takes a slot.
            if (!MIC$SEEN.add(key) || MIC$SEEN.size() > 40) {
                return;
            }
            // The rendering portal is queried only during a portal pass; outside one, "-" is
            // logged.
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable]" +
                    " STRADDLE PROBE: portalPass={} layer={} portal={} level={} shader={} clipUniform={}" +
                    " ipClippingEnabled={} GL_CLIP_DISTANCE0={} ipEquation={}",
                    portalPass,
                    PortalRendering.getPortalLayer(),
                    portalPass ? PortalRendering.getRenderingPortal().getUUID() : "-",
                    Minecraft.getInstance().level == null ? "?"
                            : Minecraft.getInstance().level.dimension().location(),
                    shader.getName(),
                    clip != null,
                    FrontClipping.isClippingEnabled,
                    cd0,
                    Arrays.toString(FrontClipping.getActiveClipPlaneEquationBeforeModelView()));
        } catch (final Throwable t) {
            // Because the marker is added once, only the first failure of any kind is ever logged.
            if (MIC$SEEN.add("error")) {
                ImmersivePortalsSablePatch.LOGGER.error(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] STRADDLE PROBE failed", t);
            }
        }
    }
}
