/*
 * Mixin accessor interface: cast a VanillaChunkedSubLevelRenderData instance to it to read its
 * sectionRenderDispatcher field.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@link SectionRenderDispatcher} of Sable's vanilla chunked sub-level render data.
 */
@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public interface VanillaChunkedSubLevelRenderDataAccessor {

    /**
     * remap = false makes Mixin use the field name as written for this Sable class instead of
     * looking up a mapped name.
     */
    @Accessor(value = "sectionRenderDispatcher", remap = false)
    SectionRenderDispatcher mic$getSectionRenderDispatcher();
}
