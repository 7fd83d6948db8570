/*
 * Mixin that, after a Sable container finishes adding a newly populated plot chunk, reports the
 * chunk's coordinates to PlotChunkArrival. Only client containers bound to a ClientLevel report;
 * other containers pass through unchanged.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.render.PlotChunkArrival;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each plot chunk newly populated into a client container to
 * {@link PlotChunkArrival} so the affected sub-level mesh can be re-meshed.
 */
@Mixin(value = SubLevelContainer.class, remap = false)
public abstract class SubLevelChunkArrivalDirtyMixin {
    @Inject(method = "newPopulatedChunk", at = @At("TAIL"))
    private void mic$dirtyMeshOnChunkArrival(final ChunkPos pos, final LevelChunk chunk, final CallbackInfo ci) {
        // The instanceof test runs on Object because the mixin class itself is not typed as a
        // container.
        if ((Object) this instanceof ClientSubLevelContainer container
            && container.getLevel() != null && container.getLevel() instanceof ClientLevel level) {

            // Only the chunk's x and z are passed; the LevelChunk is not used.
            PlotChunkArrival.onPlotChunkApplied(level, pos.x, pos.z);
        }
    }
}
