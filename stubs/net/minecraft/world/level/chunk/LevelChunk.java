// Stand-in for Minecraft's LevelChunk (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Every section is built at once with a null biome registry, where Minecraft passes the level's
 * biome registry.
 */
public class LevelChunk implements LevelHeightAccessor {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(null);
        }
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) {
                return i;
            }
        }
        return -1;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }

    /**
     * Ignores creationType and never creates an entity, unlike Minecraft, which makes a missing
     * one when asked for IMMEDIATE.
     */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        return blockEntities.get(pos);
    }

    /** The game decodes the packet's sections here; the stand-in keeps its contents. */
    public void replaceWithPacketData(FriendlyByteBuf buf, CompoundTag heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
    }

    public enum EntityCreationType {
        IMMEDIATE, QUEUED, CHECK
    }
}
