/*
 * Calls VeilVanillaRecompileClipMixin's static RETURN handler by reflection, passing the shader
 * text Veil's VanillaShaderProcessor.modify would return. The first test checks that a clipped
 * program's vertex source gets the clipping uniform and gl_ClipDistance, and that the first
 * reapplication is logged. It also checks that a shader name alone, with no path, is enough. The
 * second test leaves fragment stages, unclipped programs and already-clipped sources as they were.
 * It also checks that a source lacking the Position input logs its mismatch warning only once over
 * two calls.
 */
package dev.cynera.veil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;
import dev.cynera.veil.mixin.VeilVanillaRecompileClipMixin;

import java.lang.reflect.Method;
import java.util.HashMap;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL20;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Veil recompiles a vanilla shader and returns its vertex source without the portal clip plane;
 * VeilVanillaRecompileClipMixin's handler (called as Veil's VanillaShaderProcessor.modify returns) puts
 * it back through Immersive Portals' transform.
 */
class VeilRecompileClipTest {

    /**
     * A minimal vertex shader with a Position input and gl_Position, and no clipping uniform, as a
     * recompile leaves it.
     */
    private static final String RECOMPILED = "#version 150\nin vec3 Position;\nuniform mat4 ModelViewMat;\n"
            + "void main() {\n    gl_Position = ModelViewMat * vec4(Position, 1.0);\n}\n";

    @Test
    void theClipPlaneIsPutBackIntoARecompiledVertexShader() throws Exception {
        ModLoad.mods("cynera", "imm_ptl", "veil");
        new CyneRaClient(ModLoad.construct().container);
        ResourceLocation path = ResourceLocation.parse("minecraft:shaders/core/rendertype_solid.vsh");
        String[] returned = new String[1];
        // capturedLog returns the text logged while the lambda runs. The one-element array carries
        // the returned source out of the lambda.
        String log = ModLoad.capturedLog(() -> returned[0] = modify("minecraft:rendertype_solid", path, GL20.GL_VERTEX_SHADER, RECOMPILED));
        assertTrue(returned[0].contains("uniform vec4 iportal_ClippingEquation;")
                && returned[0].contains("gl_ClipDistance[0]"), returned[0]);
        assertTrue(log.contains("putting it back (first: 'rendertype_solid')"), log);
        // Found by its namespaced shader name when the path names no clipped program.
        assertTrue(modify("minecraft:rendertype_cutout", null, GL20.GL_VERTEX_SHADER, RECOMPILED).contains("iportal_ClippingEquation"));
    }

    @Test
    void otherStagesProgramsAndClippedSourcesAreLeftAloneAndAMismatchIsWarnedOnce() throws Exception {
        ResourceLocation solid = ResourceLocation.parse("minecraft:shaders/core/rendertype_solid.vsh");
        // The fragment stage of a clipped program comes back unchanged.
        assertEquals(RECOMPILED, modify("minecraft:rendertype_solid", solid, GL20.GL_FRAGMENT_SHADER, RECOMPILED));
        assertEquals(RECOMPILED, modify("minecraft:position_color", ResourceLocation.parse("minecraft:shaders/core/position_color.vsh"),
                GL20.GL_VERTEX_SHADER, RECOMPILED));
        String clipped = "uniform vec4 iportal_ClippingEquation;\n" + RECOMPILED;
        // A source that already declares iportal_ClippingEquation is returned as given, so the
        // clip is not added twice.
        assertEquals(clipped, modify("minecraft:rendertype_solid", solid, GL20.GL_VERTEX_SHADER, clipped));
        // Renaming Position to Vertex leaves nothing for the handler to match on, which triggers
        // the mismatch warning.
        String noPosition = RECOMPILED.replace("in vec3 Position;", "in vec3 Vertex;").replace("(Position", "(Vertex");
        String log = ModLoad.capturedLog(() -> {
            modify("minecraft:rendertype_translucent", null, GL20.GL_VERTEX_SHADER, noPosition);
            modify("minecraft:rendertype_translucent", null, GL20.GL_VERTEX_SHADER, noPosition);
        });
        // Exactly one warning line over two calls shows the second mismatch on the same shader is
        // silent.
        assertEquals(1, log.lines().filter(line -> line.contains("'rendertype_translucent' no longer matches")).count(), log);
    }

    /** Veil's VanillaShaderProcessor.modify returning {@code processed}, with the mixin's RETURN handler run. */
    private static String modify(String shaderName, ResourceLocation path, int type, String processed) {
        // The callback starts out holding processed, so if the handler sets no return value,
        // modify returns the input unchanged.
        CallbackInfoReturnable<String> cir = new CallbackInfoReturnable<>("modify", true, processed);
        try {
            // The handler is found by its full parameter list and is static, hence the null
            // receiver below.
            Method handler = VeilVanillaRecompileClipMixin.class.getDeclaredMethod("micip$reapplyPortalClipPlane",
                    java.util.Map.class, String.class, ResourceLocation.class, com.mojang.blaze3d.vertex.VertexFormat.class,
                    int.class, int.class, String.class, org.lwjgl.opengl.GLCapabilities.class, CallbackInfoReturnable.class);
            handler.setAccessible(true);
            handler.invoke(null, new HashMap<String, Object>(), shaderName, path, null, 0, type, processed, null, cir);
        } catch (ReflectiveOperationException e) {
            // A failed lookup or invocation becomes an AssertionError, so the test fails instead
            // of carrying on with a stale value.
            throw new AssertionError(e);
        }
        return cir.getReturnValue();
    }
}
