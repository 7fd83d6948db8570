package dev.cynera.immersive_portals_sable.mixin;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Sets the partial tick that Sable's {@link ClientSubLevel} cached its last render pose for;
 * {@code -1} marks the cached pose as unset so the corrected pose is published.
 */
@Mixin(value = ClientSubLevel.class, remap = false)
public interface ClientSubLevelAccessor {

    @Accessor(value = "lastRenderPosePartialTick", remap = false)
    void mic$setLastRenderPosePartialTick(float partialTick);
}
