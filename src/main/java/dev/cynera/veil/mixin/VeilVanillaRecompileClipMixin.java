package dev.cynera.veil.mixin;

import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.cynera.veil.VeilClipPlanes;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLCapabilities;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.render.ShaderCodeTransformation;

/**
 * Re-applies Immersive Portals' portal clip plane to vertex shaders that Veil's
 * vanilla shader processor returns without it, by running Immersive Portals'
 * own {@code ShaderCodeTransformation.transform} on Veil's output.
 *
 * <p>{@code require = 0} so that a Veil version without this method does not
 * fail startup.</p>
 */
@Pseudo
@Mixin(targets = "foundry.veil.impl.client.render.shader.processor.VanillaShaderProcessor", remap = false)
public abstract class VeilVanillaRecompileClipMixin {

    @Inject(
            method = "modify",
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private static void micip$reapplyPortalClipPlane(final Map<String, Object> customProgramData, final String shaderName,
                                                     final ResourceLocation path, final VertexFormat vertexFormat, final int activeBuffers,
                                                     final int type, final String source, final GLCapabilities capabilities,
                                                     final CallbackInfoReturnable<String> cir) {
        final String processed = cir.getReturnValue();
        // Only vertex stages that came back without the clip plane.
        if (type != GL20.GL_VERTEX_SHADER || processed == null || processed.contains("iportal_ClippingEquation")) {
            return;
        }
        final String program = micip$programName(shaderName, path);
        if (program == null) {
            return;
        }
        final String transformed = ShaderCodeTransformation.transform(Program.Type.VERTEX, program, processed);
        if (transformed.contains("iportal_ClippingEquation")) {
            cir.setReturnValue(transformed);
            VeilClipPlanes.noteRestored(program);
        } else {
            VeilClipPlanes.noteUnmatched(program);
        }
    }

    /**
     * Finds the name under which Immersive Portals clips this shader: the file name
     * of {@code path} without {@code .vsh}, else {@code shaderName}, else
     * {@code shaderName} without its namespace. Returns {@code null} if none of them
     * is a clipped program.
     */
    @Unique
    private static String micip$programName(final String shaderName, final ResourceLocation path) {
        if (path != null) {
            final String file = path.getPath();
            final String base = file.substring(file.lastIndexOf('/') + 1);
            final String name = base.endsWith(".vsh")
                    ? base.substring(0, base.length() - ".vsh".length())
                    : base;
            if (ShaderCodeTransformation.shouldAddUniform(name)) {
                return name;
            }
        }
        if (shaderName != null) {
            if (ShaderCodeTransformation.shouldAddUniform(shaderName)) {
                return shaderName;
            }
            final int colon = shaderName.indexOf(':');
            if (colon >= 0 && ShaderCodeTransformation.shouldAddUniform(shaderName.substring(colon + 1))) {
                return shaderName.substring(colon + 1);
            }
        }
        return null;
    }
}
