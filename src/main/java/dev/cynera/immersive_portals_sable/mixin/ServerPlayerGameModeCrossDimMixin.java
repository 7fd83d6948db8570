package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelCrossDimensionInteraction;
import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes block interactions against a plot cell of a sub-level from another dimension to that
 * sub-level's HOME level.
 *
 * <p>Every {@code this.level} read in the digging paths of {@link ServerPlayerGameMode} is
 * wrapped: when {@link SubLevelCrossDimensionInteraction#crossDimensionHomeLevel} resolves a
 * home level for the player and position, that level is used instead of the player's own;
 * otherwise the player's own level is returned unchanged.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeCrossDimMixin {
    @Shadow
    protected ServerPlayer player;

    @Shadow
    private BlockPos destroyPos;

    @Shadow
    private BlockPos delayedDestroyPos;

    @Shadow
    private boolean isDestroyingBlock;

    @Shadow
    private boolean hasDelayedDestroy;

    // Methods that carry the interaction position as a parameter: resolve against that position.
    @WrapOperation(
        method = {
            "handleBlockBreakAction",
            "destroyAndAck",
            "destroyBlock",
            "incrementDestroyProgress"
        },
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/server/level/ServerPlayerGameMode;level:Lnet/minecraft/server/level/ServerLevel;",
            opcode = Opcodes.GETFIELD
        )
    )
    private ServerLevel mic$digInHomeLevelOfCrossDimPlot(
        final ServerPlayerGameMode instance,
        final Operation<ServerLevel> original,
        @Local(argsOnly = true) final BlockPos pos
    ) {
        final ServerLevel own = original.call(instance);
        final ServerLevel home = SubLevelCrossDimensionInteraction.crossDimensionHomeLevel(this.player, pos);
        // Optional diagnostics for plot-space digs that the player's own level has no sub-level for.
        if (MIC$PROBE && pos != null && Math.abs(pos.getX()) > 1_000_000
            && Sable.HELPER.getContaining(own, pos) == null) {
            final long now = System.nanoTime();
            if (now - mic$lastProbeNanos > 250_000_000L) {
                mic$lastProbeNanos = now;
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] server dig probe: {} in {} -> {}.",
                    pos.toShortString(), own.dimension().location(),
                    home != null ? "routed to " + home.dimension().location()
                        : "NOT ROUTED (no cross-dimension hull resolves for this player here)");
            }
        }
        return home != null ? home : own;
    }

    @Unique
    private static final boolean MIC$PROBE =
        System.getenv("CYNERA_PICK_PROBE") != null;

    @Unique
    private static long mic$lastProbeNanos;

    // The delayed-destroy re-check has no position parameter: swap when the active destroy
    // position is its plot cell.
    @WrapOperation(
        method = "tick",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/server/level/ServerPlayerGameMode;level:Lnet/minecraft/server/level/ServerLevel;",
            opcode = Opcodes.GETFIELD
        )
    )
    private ServerLevel mic$tickDigInHomeLevelOfCrossDimPlot(
        final ServerPlayerGameMode instance,
        final Operation<ServerLevel> original
    ) {
        final ServerLevel own = original.call(instance);
        final BlockPos active = this.hasDelayedDestroy ? this.delayedDestroyPos
            : this.isDestroyingBlock ? this.destroyPos : null;
        if (active == null) {
            return own;
        }
        final ServerLevel home = SubLevelCrossDimensionInteraction.crossDimensionHomeLevel(this.player, active);
        return home != null ? home : own;
    }
}
