package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.Camera;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.RenderRegionCache;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds back Sable's section compile and draw for a sub-level while it is mid-handover.
 *
 * <p>While {@link SubLevelPortalTransitClient#isMeshHandoverPending} reports the sub-level as
 * pending, both the compile burst and the chunked draw are skipped; once the handover is no
 * longer pending, the gate opens by itself. {@code require = 0} keeps the mod loading when the
 * target is absent.
 */
@Pseudo
@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public abstract class SableSubLevelRenderGateMixin {

    @Inject(method = "compileSections", at = @At("HEAD"), cancellable = true, require = 0)
    private void mic$holdBurstCompileDuringHandover(
        final PrioritizeChunkUpdates prioritize,
        final RenderRegionCache regionCache,
        final Camera camera,
        final CallbackInfo ci
    ) {
        if (SubLevelPortalTransitClient.isMeshHandoverPending(
            ((VanillaChunkedSubLevelRenderData) (Object) this).getSubLevel())) {
            ci.cancel();
        }
    }

    @Inject(method = "renderChunkedSubLevel", at = @At("HEAD"), cancellable = true, require = 0)
    private void mic$holdDrawDuringHandover(
        final RenderType layer,
        final ShaderInstance shader,
        final Matrix4f modelView,
        final double camX,
        final double camY,
        final double camZ,
        final CallbackInfo ci
    ) {
        if (SubLevelPortalTransitClient.isMeshHandoverPending(
            ((VanillaChunkedSubLevelRenderData) (Object) this).getSubLevel())) {
            ci.cancel();
        }
    }

}
