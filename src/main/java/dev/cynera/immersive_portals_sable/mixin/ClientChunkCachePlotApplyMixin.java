/*
 * Hooks the tail of Sable's replaceWithPacketData handler on the client chunk cache and passes the
 * cache's level and the chunk coordinates to PlotChunkArrival, so the arrival callback runs only
 * after Sable has finished handling the packet.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.bawnorton.mixinsquared.TargetHandler;

import dev.cynera.immersive_portals_sable.render.PlotChunkArrival;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Notifies {@link PlotChunkArrival} once Sable's {@code replaceWithPacketData} handler
 * has applied a plot chunk on the client.
 */
@Mixin(value = ClientChunkCache.class, priority = 2000)
public abstract class ClientChunkCachePlotApplyMixin {

    /**
     * The client level that owns this cache, forwarded so the callback knows which level the chunk
     * was applied to.
     */
    @Shadow @Final ClientLevel level;

    /**
     * The cir parameter belongs to Sable's handler signature and ci is this injection's own
     * callback; both follow the original method's parameters.
     */
    @TargetHandler(
            mixin = "dev.ryanhcode.sable.mixin.plot.ClientChunkCacheMixin",
            name = "replaceWithPacketData"
    )
    @Inject(method = "@MixinSquared:Handler", at = @At("TAIL"))
    private void mic$dirtyMeshOnPlotChunkApply(
            int chunkX, int chunkZ, FriendlyByteBuf buffer, CompoundTag nbt,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> visitor,
            CallbackInfoReturnable<LevelChunk> cir, CallbackInfo ci
    ) {
        // Takes chunk coordinates, not block coordinates, and is not reached if Sable's handler
        // throws before its end.
        PlotChunkArrival.onPlotChunkApplied(this.level, chunkX, chunkZ);
    }
}
