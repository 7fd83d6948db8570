package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LevelChunk.class)
public abstract class LevelChunkPacketGuardMixin {
    /**
     * A chunk packet with more sections than this level's height overruns the section array and
     * throws IndexOutOfBounds. Drop such a packet and log it: the chunk keeps its previous
     * contents and the session stays alive.
     */
    @WrapMethod(method = "replaceWithPacketData")
    private void mic$surviveMalformedChunkPacket(final FriendlyByteBuf buf, final CompoundTag tag,
        final Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer,
        final Operation<Void> original) {
        try {
            original.call(buf, tag, consumer);
        } catch (final IndexOutOfBoundsException e) {
            final LevelChunk self = (LevelChunk) (Object) this;
            ImmersivePortalsSablePatch.LOGGER.error(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] dropped a malformed chunk packet for {} in {}: its section array does not fit this level's height ({} sections), so it was shaped for a different dimension. The chunk keeps its previous contents and the session survives - but this is a send-side bug and belongs fixed there.",
                self.getPos(), self.getLevel() == null ? "?" : self.getLevel().dimension().location(),
                self.getSectionsCount(), e);
        }
    }
}
