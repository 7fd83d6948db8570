// Stand-in for Minecraft's ShaderInstance (GL is not driven): name, program id, sampler names and
// the FogShape uniform, held plainly.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    private final String name;
    private final int programId;
    private final List<String> samplerNames = new ArrayList<>();
    public final Uniform FOG_SHAPE = new Uniform("FogShape", 1);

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
}
