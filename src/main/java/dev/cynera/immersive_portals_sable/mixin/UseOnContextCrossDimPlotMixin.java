package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.cynera.immersive_portals_sable.transit.SubLevelCrossDimensionInteraction;
import dev.cynera.immersive_portals_sable.transit.SubLevelPlotBlockReads;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Redirects {@link UseOnContext#getLevel()} to the level that actually houses the clicked plot
 * block when it lives in another level: on the client via {@link SubLevelPlotBlockReads}, on the
 * server via {@link SubLevelCrossDimensionInteraction} for server players. Anything else returns
 * the original level unchanged.
 */
@Mixin(UseOnContext.class)
public abstract class UseOnContextCrossDimPlotMixin {

    @Shadow
    public abstract Player getPlayer();

    @Shadow
    public abstract BlockPos getClickedPos();

    @ModifyReturnValue(method = "getLevel", at = @At("RETURN"))
    private Level mic$routeCrossDimensionPlotWrites(Level original) {
        if (original == null) return null;
        if (original.isClientSide()) {
            Level housing = SubLevelPlotBlockReads.housingLevelFor(original, this.getClickedPos());
            return housing != null ? housing : original;
        }
        if (this.getPlayer() instanceof ServerPlayer player) {
            ServerLevel home = SubLevelCrossDimensionInteraction.crossDimensionHomeLevel(
                    player, this.getClickedPos());
            if (home != null) {
                return home;
            }
        }
        return original;
    }
}
