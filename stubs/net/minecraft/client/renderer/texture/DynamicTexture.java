// Stand-in for Minecraft's DynamicTexture (not rebuilt): an image plus a texture id; the GL
// upload is a no-op.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private NativeImage pixels;
    private final int id = NEXT_ID.getAndIncrement();

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public int getId() {
        return id;
    }

    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
