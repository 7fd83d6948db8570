// Stand-in for Minecraft's LayerLightEventListener (the game is not rebuilt): one light layer's data.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    DataLayer getDataLayerData(SectionPos pos);

    default int getLightValue(BlockPos pos) {
        DataLayer layer = getDataLayerData(SectionPos.of(pos));
        return layer == null ? 0 : layer.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }
}
