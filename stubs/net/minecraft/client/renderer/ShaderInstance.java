// Stand-in for Minecraft's ShaderInstance (GL is not driven): name, program id, sampler names and
// the FogShape uniform, held plainly. It also implements Immersive Portals' IEShader (the clipping
// equation uniform its shader patch adds) and the mod's ShaderInstanceSamplerAccessor, which the
// mixin runtime adds in the game (none runs here).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.shaders.Uniform;

import dev.cynera.immersive_portals_sable.mixin.ShaderInstanceSamplerAccessor;

import qouteall.imm_ptl.core.ducks.IEShader;

public class ShaderInstance implements IEShader, ShaderInstanceSamplerAccessor {
    private final String name;
    private final int programId;
    private final List<String> samplerNames = new ArrayList<>();
    public final Uniform FOG_SHAPE = new Uniform("FogShape", 1);
    private final Uniform clippingEquation = new Uniform("ClippingEquation", 4);

    public ShaderInstance(String name, int programId) {
        this.name = name;
        this.programId = programId;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return programId;
    }

    @Override
    public Uniform ip_getClippingEquationUniform() {
        return clippingEquation;
    }

    @Override
    public List<String> mic$samplerNames() {
        return samplerNames;
    }
}
