/*
 * Generated accessor returning LightTexture's private lightPixels NativeImage, giving direct
 * access to the pixels behind the light map.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the light texture's {@code lightPixels} image.
 */
@Mixin(LightTexture.class)
public interface LightTextureAccessor {
    @Accessor("lightPixels")
    NativeImage mic$lightPixels();
}
