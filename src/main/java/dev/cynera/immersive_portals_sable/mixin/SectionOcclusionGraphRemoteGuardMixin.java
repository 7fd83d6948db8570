package dev.cynera.immersive_portals_sable.mixin;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards {@code SectionOcclusionGraph.onSectionCompiled} and {@code onChunkLoaded} against a
 * graph that is not (or no longer) live, e.g. while a Sable sub-level is in transit between
 * dimensions.
 *
 * <p>{@code currentGraph} is non-null whenever the graph is live, so both injections skip the
 * delivery when it is null, turning a late delivery to a torn-down graph into a plain skip
 * instead of a null dereference.
 */
@Mixin(SectionOcclusionGraph.class)
public abstract class SectionOcclusionGraphRemoteGuardMixin {
    @Shadow
    @Final
    private AtomicReference<?> currentGraph;

    @Inject(method = "onSectionCompiled", at = @At("HEAD"), cancellable = true)
    private void mic$skipWithoutGraph(
        final SectionRenderDispatcher.RenderSection section,
        final CallbackInfo ci
    ) {
        if (this.currentGraph.get() == null) {
            ci.cancel();
        }
    }

    @Inject(method = "onChunkLoaded", at = @At("HEAD"), cancellable = true)
    private void mic$skipChunkWithoutGraph(
        final ChunkPos pos,
        final CallbackInfo ci
    ) {
        if (this.currentGraph.get() == null) {
            ci.cancel();
        }
    }
}
