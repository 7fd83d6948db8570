// Stand-in for Minecraft's BlockEntityType (the game is not rebuilt).
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
