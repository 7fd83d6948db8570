/*
 * Generated accessor giving mixin code read access to LevelRenderer's private renderBuffers field.
 */
package dev.cynera.immersive_portals_sable.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    @Accessor("renderBuffers")
    RenderBuffers mic$getRenderBuffers();
}
