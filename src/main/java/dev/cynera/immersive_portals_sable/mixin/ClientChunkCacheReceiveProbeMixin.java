/*
 * Wraps the client chunk cache's replaceWithPacketData at a high priority to log plot chunks as
 * they arrive and to catch failures while applying them. A chunk counts as a plot chunk when the
 * magnitude of either coordinate exceeds 62,500 chunks, that is one million blocks. For plot
 * chunks a thrown exception is logged and turned into a null result; for any other chunk it is
 * rethrown unchanged.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Logs when a plot chunk packet reaches {@code ClientChunkCache.replaceWithPacketData},
 * and logs any exception thrown while applying it.
 */
@Mixin(value = ClientChunkCache.class, priority = 3000)
public abstract class ClientChunkCacheReceiveProbeMixin {

    @WrapMethod(method = "replaceWithPacketData")
    private LevelChunk mic$probePlotChunkReceive(int chunkX, int chunkZ, FriendlyByteBuf buffer,
            CompoundTag tag, Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer,
            Operation<LevelChunk> original) {
        // 250_000 / 4 is 62,500, so chunkX 62,501 (block 1,000,016) counts as a plot chunk, while
        // 62,500 does not, because the comparison is strict.
        boolean plotChunk = Math.abs(chunkX) > 250_000 / 4 || Math.abs(chunkZ) > 250_000 / 4;
        if (plotChunk) {
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] RECEIVE plot chunk [{}, {}] reached the client chunk cache.",
                    chunkX, chunkZ);
        }
        try {
            return original.call(chunkX, chunkZ, buffer, tag, consumer);
        } catch (Throwable t) {
            if (plotChunk) {
                ImmersivePortalsSablePatch.LOGGER.error(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] RECEIVE plot chunk [{}, {}] THREW during apply - this is where the blocks are lost.",
                        chunkX, chunkZ, t);
                // Treat a failed plot chunk as absent instead of propagating the exception.
                return null;
            }
            // Failures on ordinary chunks propagate exactly as if the wrapper were absent.
            throw t;
        }
    }
}
