/*
 * Mixin accessor interface that reads ShaderInstance's private samplerNames list; callers cast a
 * ShaderInstance to this interface.
 */
package dev.cynera.immersive_portals_sable.mixin;

import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a compiled shader's sampler names.
 */
@Mixin(ShaderInstance.class)
public interface ShaderInstanceSamplerAccessor {
    @Accessor("samplerNames")
    List<String> mic$samplerNames();
}
