// Stand-in for Minecraft's RenderRegionCache (the renderer is not rebuilt): a handle callers
// create and pass to the section compiler.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
