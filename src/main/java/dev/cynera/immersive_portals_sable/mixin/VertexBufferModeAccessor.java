/*
 * Mixin accessor interface: cast a VertexBuffer to it to read the mode field, the primitive mode
 * the buffer is drawn with.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a {@link VertexBuffer}'s draw mode. */
@Mixin(VertexBuffer.class)
public interface VertexBufferModeAccessor {

    @Accessor("mode")
    VertexFormat.Mode mic$getMode();
}
