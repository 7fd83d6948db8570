// Stand-in for Minecraft's Blocks (the game is not rebuilt): only the blocks CyneRa uses.
package net.minecraft.world.level.block;

/**
 * These are plain, unregistered Block objects, unlike Minecraft, where CHEST is a ChestBlock and
 * AIR is an AirBlock.
 */
public class Blocks {
    public static final Block AIR = new Block("minecraft:air", SoundType.EMPTY, true, false);
    public static final Block STONE = new Block("minecraft:stone", SoundType.STONE, false, true);
    public static final Block NETHERRACK = new Block("minecraft:netherrack", SoundType.NETHERRACK, false, true);
    public static final Block OBSIDIAN = new Block("minecraft:obsidian", SoundType.STONE, false, true);
    public static final Block OAK_PLANKS = new Block("minecraft:oak_planks", SoundType.WOOD, false, true);
    public static final Block SPRUCE_PLANKS = new Block("minecraft:spruce_planks", SoundType.WOOD, false, true);
    public static final Block GOLD_BLOCK = new Block("minecraft:gold_block", SoundType.METAL, false, true);
    public static final Block REDSTONE_BLOCK = new Block("minecraft:redstone_block", SoundType.METAL, false, true);
    public static final Block GLOWSTONE = new Block("minecraft:glowstone", SoundType.GLASS, false, true);
    public static final Block CHEST = new Block("minecraft:chest", SoundType.WOOD, false, false);
}
