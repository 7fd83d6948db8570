// Stand-in for Immersive Portals' ShaderCodeTransformation (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.render;

import com.mojang.blaze3d.shaders.Program;

public class ShaderCodeTransformation {
    /** No shader is configured for clipping here, so sources come back unchanged. */
    public static String transform(Program.Type type, String shaderId, String inputCode) {
        return inputCode;
    }

    public static boolean shouldAddUniform(String shaderName) {
        return false;
    }
}
