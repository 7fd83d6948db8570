// Stand-in for Immersive Portals' ShaderCodeTransformation (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.render;

import com.mojang.blaze3d.shaders.Program;

import java.util.Set;

public class ShaderCodeTransformation {
    /** The vanilla programs clipped at the portal plane (Immersive Portals' shader config). */
    private static final Set<String> CLIPPED = Set.of("rendertype_solid", "rendertype_cutout", "rendertype_cutout_mipped",
            "rendertype_translucent", "rendertype_entity_solid", "rendertype_entity_cutout", "rendertype_entity_translucent");

    /**
     * A clipped program's vertex stage gets the clip-plane uniform and, at the end of main, its clip
     * distance from the {@code Position} attribute; a source without that attribute or a main is
     * returned unchanged, as is every other stage and program.
     */
    public static String transform(Program.Type type, String shaderId, String inputCode) {
        int mainEnd = inputCode.lastIndexOf('}');
        if (type != Program.Type.VERTEX || !shouldAddUniform(shaderId) || !inputCode.contains("in vec3 Position;")
                || !inputCode.contains("void main()") || mainEnd < 0) {
            return inputCode;
        }
        int version = inputCode.indexOf("#version");
        int head = version < 0 ? 0 : inputCode.indexOf('\n', version) + 1;
        return inputCode.substring(0, head) + "uniform vec4 iportal_ClippingEquation;\n"
                + inputCode.substring(head, mainEnd)
                + "    gl_ClipDistance[0] = dot(iportal_ClippingEquation, vec4(Position, 1.0));\n"
                + inputCode.substring(mainEnd);
    }

    public static boolean shouldAddUniform(String shaderName) {
        return CLIPPED.contains(shaderName);
    }
}
