// Stand-in for Sable's VanillaSubLevelRenderDispatcher (the physics sub-level mod is not rebuilt): only the members
// CyneRa calls or injects into. GL work is the renderer's: only the per-sub-level delegation is here.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import org.joml.Matrix4f;
import org.joml.Vector3dc;

public class VanillaSubLevelRenderDispatcher implements SubLevelRenderDispatcher {
    /** Sets the shader's sub-level lighting/fog effect uniforms (GL work: nothing here). */
    public static void setupDynamicEffects(ShaderInstance shader, boolean lighting, boolean fog) {
    }

    /** Draws one terrain layer of every sub-level. */
    public void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType renderType, ShaderInstance shader,
                                   double cameraX, double cameraY, double cameraZ, Matrix4f modelView,
                                   Matrix4f projection, float partialTicks) {
        for (ClientSubLevel subLevel : subLevels) {
            if (!subLevel.isRemoved() && subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked) {
                chunked.renderChunkedSubLevel(renderType, shader, modelView, cameraX, cameraY, cameraZ);
            }
        }
    }

    /** Draws the block entities of every sub-level in its pose. */
    public void renderBlockEntities(Iterable<ClientSubLevel> subLevels, BlockEntityRenderer renderer,
                                    double cameraX, double cameraY, double cameraZ, float partialTick) {
        for (ClientSubLevel subLevel : subLevels) {
            if (subLevel.isRemoved() || !(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) {
                continue;
            }
            Vector3dc rotationPoint = subLevel.renderPose(partialTick).rotationPoint();
            PoseStack poseStack = new PoseStack();
            poseStack.mulPose(chunked.getTransformation(cameraX, cameraY, cameraZ, new Matrix4f()));
            for (SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
                renderer.renderBlockEntities(section.getCompiled().getRenderableBlockEntities(), poseStack,
                        partialTick, rotationPoint.x(), rotationPoint.y(), rotationPoint.z());
            }
        }
    }
}
