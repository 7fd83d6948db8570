// Stand-in for Minecraft's BuiltInRegistries (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    public static final Registry<Block> BLOCK = blocks();
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(null);

    /** The stand-in blocks of {@link Blocks}; an unknown id gives air, as in the game. */
    private static Registry<Block> blocks() {
        MappedRegistry<Block> registry = new MappedRegistry<>(Blocks.AIR);
        Block[] blocks = {Blocks.AIR, Blocks.STONE, Blocks.NETHERRACK, Blocks.OBSIDIAN, Blocks.OAK_PLANKS,
                Blocks.SPRUCE_PLANKS, Blocks.GOLD_BLOCK, Blocks.REDSTONE_BLOCK, Blocks.GLOWSTONE, Blocks.CHEST};
        for (Block block : blocks) {
            registry.register(ResourceLocation.parse(block.toString()), block);
        }
        return registry;
    }
}
