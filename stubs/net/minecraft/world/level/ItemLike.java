// Stand-in for Minecraft's ItemLike (the game is not rebuilt): what an ItemStack can be made of.
package net.minecraft.world.level;

public interface ItemLike {
}
