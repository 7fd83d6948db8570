// Stand-in for Sodium's LevelSlice (Sodium is not rebuilt): the client level a section compile
// reads; block, height and light reads go to that level. It also implements the mod's
// LevelSliceLevelAccessor, which the mixin runtime adds in the game (none runs here).
package net.caffeinemc.mods.sodium.client.world;

import dev.cynera.immersive_portals_sable.mixin.LevelSliceLevelAccessor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class LevelSlice implements BlockAndTintGetter, LevelSliceLevelAccessor {
    private final ClientLevel level;

    public LevelSlice(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel mic$getLevel() {
        return level;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
