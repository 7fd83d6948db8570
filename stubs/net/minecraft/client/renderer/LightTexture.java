// Stand-in for Minecraft's LightTexture (the renderer is not rebuilt): the 16x16 lightmap image.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

public class LightTexture {
    private final NativeImage lightPixels = new NativeImage(16, 16, false);
}
