/*
 * When the probe environment variable is set, logs each attack and use click as it enters
 * startAttack or startUseItem. Each line records the current hit result and whether Immersive
 * Portals reports pointing at a portal. Both hooks inject at HEAD without cancelling, so click
 * handling itself is unchanged.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.block_manipulation.BlockManipulationClient;

@Mixin(Minecraft.class)
public abstract class MinecraftClickProbeMixin {
    /**
     * Read once at class initialisation.
     */
    @Unique
    private static final boolean MIC$PROBE =
        System.getenv("CYNERA_PICK_PROBE") != null;

    @Inject(method = "startAttack", at = @At("HEAD"))
    private void mic$probeAttack(final CallbackInfoReturnable<Boolean> cir) {
        mic$logClick("attack");
    }

    @Inject(method = "startUseItem", at = @At("HEAD"))
    private void mic$probeUse(final CallbackInfo ci) {
        mic$logClick("use");
    }

    @Unique
    private void mic$logClick(final String kind) {
        if (!MIC$PROBE) return;
        final HitResult hit = Minecraft.getInstance().hitResult;
        // Examples: a block hit logs as "BLOCK 12, 64, -3", an entity hit as just "ENTITY", and a
        // null result as "null".
        final String target = hit == null ? "null"
            : hit.getType()
            + (hit instanceof BlockHitResult block
                ? " " + block.getBlockPos().toShortString() : "");
        String pointing = "?";
        // Any Throwable from the Immersive Portals query is swallowed and "?" is kept, so the
        // probe cannot break click handling.
        try {
            pointing = String.valueOf(BlockManipulationClient.isPointingToPortal());
        } catch (Throwable ignored) {
        }
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] click probe: {} reached vanilla with target [{}], pointingToPortal={}.",
            kind, target, pointing);
    }
}
