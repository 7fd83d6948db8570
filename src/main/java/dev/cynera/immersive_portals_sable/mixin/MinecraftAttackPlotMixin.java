/*
 * Intercepts the start of Minecraft.startAttack for block hits at plot coordinates, breaks the
 * block through the game mode and cancels vanilla's attack handling.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.transit.SubLevelPlotBlockReads;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attacks on plot-local block targets resolve the block state across levels and start breaking
 * the block directly, replacing vanilla's attack handling.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftAttackPlotMixin {
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void mic$attackPlotAcrossLevels(final CallbackInfoReturnable<Boolean> cir) {
        final Minecraft client = (Minecraft) (Object) this;
        // Without a game mode, player and level, vanilla handles the attack.
        if (client.gameMode == null || client.player == null || client.level == null) return;
        if (!(client.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        final BlockPos pos = hit.getBlockPos();
        // Blocks with x between -1,000,000 and 1,000,000 are ordinary terrain and go to vanilla; x
        // = -1,500,000 continues here.
        if (Math.abs(pos.getX()) <= 1_000_000) return;
        if (client.player.isHandsBusy()) return;
        // Looks the state up across levels with the local state as fallback; if the result is air,
        // vanilla handles the click.
        final BlockState state = SubLevelPlotBlockReads.acrossLevels(client.level, pos, client.level.getBlockState(pos));
        if (state.isAir()) return;
        client.gameMode.startDestroyBlock(pos, hit.getDirection());
        client.player.swing(InteractionHand.MAIN_HAND);
        // Cancels the rest of startAttack with false as its result.
        cir.setReturnValue(false);
    }
}
