/*
 * Answers imm_ptl's chunk-map player lookup for positions inside the level's Sable plot bounds
 * with the sub-level container's tracking players, cancelling imm_ptl's handler; levels without a
 * container, or positions outside the bounds, leave that handler to decide.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.bawnorton.mixinsquared.TargetHandler;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.List;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counterpart to {@link ChunkHolderPlotBroadcastMixin}: for Sable plot chunks, imm_ptl's
 * {@code MixinChunkMap_C#getPlayers} handler returns the players tracking the sub-level
 * instead; other chunks keep their normal path.
 */
@Mixin(value = ChunkMap.class, priority = 2000)
public abstract class ChunkMapPlotPlayersMixin {

    @Shadow @Final private ServerLevel level;

    @TargetHandler(
            mixin = "qouteall.imm_ptl.core.mixin.common.chunk_sync.MixinChunkMap_C",
            name = "getPlayers"
    )
    @Inject(method = "@MixinSquared:Handler", at = @At("HEAD"), cancellable = true)
    private void mic$plotChunksGoToSubLevelTrackers(
            ChunkPos pos, boolean sendToAll,
            CallbackInfoReturnable<List<ServerPlayer>> cir
    ) {
        // This is the same bounds test as the chunk-holder hook, but the level comes straight from
        // the shadowed ServerLevel field, so no type check is needed; sendToAll is ignored for
        // plot chunks.
        ServerSubLevelContainer cont = SubLevelContainer.getContainer(this.level);
        if (cont == null || !cont.inBounds(pos)) return;
        cir.setReturnValue(cont.getPlayersTracking(pos));
    }
}
