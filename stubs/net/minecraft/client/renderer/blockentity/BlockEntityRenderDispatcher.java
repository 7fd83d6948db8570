// Stand-in for Minecraft's BlockEntityRenderDispatcher (the renderer is not rebuilt): a mixin target only.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
