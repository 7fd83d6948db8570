// Stand-in for Minecraft's Block (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block implements ItemLike {
    public static final int UPDATE_ALL = 3;

    private final String id;
    private final SoundType soundType;
    private final boolean air;
    private final boolean opaque;
    private final List<Property<?>> properties;
    private final BlockState defaultState;

    public Block() {
        this("minecraft:block", SoundType.STONE, false, true);
    }

    /** {@code id} as "namespace:path"; {@code properties}: the state properties the block has. */
    protected Block(String id, SoundType soundType, boolean air, boolean opaque, Property<?>... properties) {
        this.id = id;
        this.soundType = soundType;
        this.air = air;
        this.opaque = opaque;
        this.properties = List.of(properties);
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public List<Property<?>> properties() {
        return properties;
    }

    public boolean isAir() {
        return air;
    }

    /** Whether entities and bodies collide with the block: all but air here. */
    public boolean hasCollision() {
        return !air;
    }

    public boolean isOpaque() {
        return opaque;
    }

    public SoundType getSoundType() {
        return soundType;
    }

    @Override
    public String toString() {
        return id;
    }
}
