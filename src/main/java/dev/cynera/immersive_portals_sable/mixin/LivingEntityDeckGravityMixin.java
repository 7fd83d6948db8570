package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Entities tracked by a sub-level count as standing in a loaded chunk during travel(), so riders
 * on a deck keep normal movement even where the world chunk below them is not loaded.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityDeckGravityMixin {

    // last time this entity was tracked by a sub-level; Long.MIN_VALUE means never
    @Unique
    private long mic$lastDeckTrackedNanos = Long.MIN_VALUE;

    @WrapOperation(method = "travel", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/Level;hasChunkAt(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean mic$deckRidersHaveFooting(final Level instance, final BlockPos pos,
        final Operation<Boolean> original) {
        if (Sable.HELPER.getTrackingSubLevel((LivingEntity) (Object) this) != null) {
            mic$lastDeckTrackedNanos = System.nanoTime();
            return true;
        }
        if (original.call(instance, pos)) {
            return true;
        }
        // keep the footing for a short grace period after leaving a deck
        return mic$lastDeckTrackedNanos != Long.MIN_VALUE
            && System.nanoTime() - mic$lastDeckTrackedNanos < 1_500_000_000L;
    }
}
