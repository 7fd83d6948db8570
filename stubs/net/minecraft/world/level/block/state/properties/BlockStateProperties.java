// Stand-in for Minecraft's BlockStateProperties (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final EnumProperty<Direction.Axis> AXIS = new EnumProperty<>("axis");
}
