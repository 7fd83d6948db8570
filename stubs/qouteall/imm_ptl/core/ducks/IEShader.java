// Stand-in for Immersive Portals' IEShader duck (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.ducks;

import com.mojang.blaze3d.shaders.Uniform;

public interface IEShader {
    Uniform ip_getClippingEquationUniform();
}
