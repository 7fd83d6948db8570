package dev.cynera.immersive_portals_sable.transit;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Builds vanilla chunk packets for viewers whose level has a different
 * build-height range than the chunk's own level.
 */
public final class CrossHeightPlotChunkPackets
{
    private CrossHeightPlotChunkPackets()
    {
    }

    /** Whether a viewer can receive {@code source}'s chunk packets as they come. */
    public static boolean sameShape(LevelHeightAccessor source, LevelHeightAccessor viewer)
    {
        return source.getMinBuildHeight() == viewer.getMinBuildHeight()
            && source.getHeight() == viewer.getHeight();
    }

    /**
     * Builds a full chunk packet for {@code chunk}'s contents as seen by a
     * viewer whose level shape is {@code viewerShape}: sections, block entities
     * and light are mapped onto the viewer's build-height range, with sections
     * outside the source range sent empty.
     */
    public static Packet<? super ClientGamePacketListener> reshape(
        LevelChunk chunk,
        LevelLightEngine lightEngine,
        LevelHeightAccessor viewerShape
    )
    {
        final LevelHeightAccessor sourceShape = chunk.getLevel();
        final int sourceMinSection = sourceShape.getMinSection();
        final int targetMinSection = viewerShape.getMinSection();
        final int targetSections = viewerShape.getSectionsCount();

        // The packet body is written by hand in the vanilla wire layout and
        // then decoded through the packet's STREAM_CODEC.
        final RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
            Unpooled.buffer(),
            chunk.getLevel().registryAccess()
        );
        buf.writeInt(chunk.getPos().x);
        buf.writeInt(chunk.getPos().z);
        buf.writeNbt(new CompoundTag()); // heightmaps are left empty

        // Sections: walk the viewer's section list; each slot takes the source
        // section at the same absolute height, or an empty one outside the
        // source's range.
        final FriendlyByteBuf sectionData = new FriendlyByteBuf(Unpooled.buffer());
        final Registry<Biome> biomes = chunk.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        final LevelChunkSection emptySection = new LevelChunkSection(biomes);
        final LevelChunkSection[] sections = chunk.getSections();
        for (int target = 0; target < targetSections; target++)
        {
            final int source = targetMinSection + target - sourceMinSection;
            final LevelChunkSection section = source >= 0 && source < sections.length
                ? sections[source]
                : emptySection;
            section.write(sectionData);
        }
        buf.writeVarInt(sectionData.readableBytes());
        buf.writeBytes(sectionData);
        sectionData.release();

        // Block entities: only the ones inside the viewer's height range.
        int blockEntityCount = 0;
        final FriendlyByteBuf blockEntityData = new FriendlyByteBuf(Unpooled.buffer());
        for (final Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet())
        {
            final BlockPos pos = entry.getKey();
            if (pos.getY() < viewerShape.getMinBuildHeight() || pos.getY() >= viewerShape.getMaxBuildHeight())
            {
                continue;
            }
            final BlockEntity blockEntity = entry.getValue();
            final CompoundTag tag = blockEntity.getUpdateTag(chunk.getLevel().registryAccess());
            blockEntityData.writeByte((pos.getX() & 0xF) << 4 | (pos.getZ() & 0xF));
            blockEntityData.writeShort(pos.getY());
            blockEntityData.writeVarInt(BuiltInRegistries.BLOCK_ENTITY_TYPE.getId(blockEntity.getType()));
            blockEntityData.writeNbt(tag.isEmpty() ? null : tag);
            blockEntityCount++;
        }
        buf.writeVarInt(blockEntityCount);
        buf.writeBytes(blockEntityData);
        blockEntityData.release();

        // Light: the viewer's sections plus one below and one above. Slots
        // without light data in the source are marked empty.
        final int lightSections = targetSections + 2;
        final BitSet skyMask = new BitSet(lightSections);
        final BitSet blockMask = new BitSet(lightSections);
        final BitSet emptySkyMask = new BitSet(lightSections);
        final BitSet emptyBlockMask = new BitSet(lightSections);
        final List<byte[]> skyLayers = new ArrayList<>();
        final List<byte[]> blockLayers = new ArrayList<>();
        for (int target = 0; target < lightSections; target++)
        {
            // slot 0 is the section just below the viewer's range
            final int absoluteSection = targetMinSection - 1 + target;
            final SectionPos sectionPos = SectionPos.of(
                chunk.getPos().x,
                absoluteSection,
                chunk.getPos().z
            );

            collectLightLayer(lightEngine, LightLayer.SKY, sectionPos, target, skyMask, emptySkyMask, skyLayers);
            collectLightLayer(lightEngine, LightLayer.BLOCK, sectionPos, target, blockMask, emptyBlockMask, blockLayers);
        }
        buf.writeBitSet(skyMask);
        buf.writeBitSet(blockMask);
        buf.writeBitSet(emptySkyMask);
        buf.writeBitSet(emptyBlockMask);
        buf.writeVarInt(skyLayers.size());
        for (final byte[] layer : skyLayers)
        {
            buf.writeVarInt(layer.length);
            buf.writeBytes(layer);
        }
        buf.writeVarInt(blockLayers.size());
        for (final byte[] layer : blockLayers)
        {
            buf.writeVarInt(layer.length);
            buf.writeBytes(layer);
        }

        final ClientboundLevelChunkWithLightPacket packet =
            ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(buf);
        buf.release();
        return packet;
    }

    private static void collectLightLayer(
        LevelLightEngine lightEngine,
        LightLayer layer,
        SectionPos sectionPos,
        int index,
        BitSet mask,
        BitSet emptyMask,
        List<byte[]> layers
    )
    {
        final DataLayer dataLayer =
            lightEngine.getLayerListener(layer).getDataLayerData(sectionPos);
        if (dataLayer == null || dataLayer.isEmpty())
        {
            emptyMask.set(index);
        }
        else
        {
            mask.set(index);
            layers.add(dataLayer.getData().clone());
        }
    }
}
