// Stand-in for Minecraft's LightTexture (the renderer is not rebuilt): the 16x16 lightmap image.
// It also implements the mod's LightTextureAccessor, which the mixin runtime adds in the game (none runs here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import dev.cynera.immersive_portals_sable.mixin.LightTextureAccessor;

public class LightTexture implements LightTextureAccessor {
    private final NativeImage lightPixels = new NativeImage(16, 16, false);

    @Override
    public NativeImage mic$lightPixels() {
        return lightPixels;
    }
}
