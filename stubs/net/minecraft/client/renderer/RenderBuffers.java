// Stand-in for Minecraft's RenderBuffers (the renderer is not rebuilt): only a handle callers pass on.
package net.minecraft.client.renderer;

public class RenderBuffers {
}
