// Stand-in for Minecraft's LevelLightEngine (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

/**
 * It stores only queued section data and computes no light, whereas Minecraft also spreads light
 * from blocks and sky.
 */
public class LevelLightEngine {
    private static final LayerLightEventListener NONE = pos -> null;

    private final LightEngine<?, ?> blockEngine;
    private final LightEngine<?, ?> skyEngine;

    public LevelLightEngine(boolean hasBlockLight, boolean hasSkyLight) {
        this.blockEngine = hasBlockLight ? new LightEngine<>() : null;
        this.skyEngine = hasSkyLight ? new LightEngine<>() : null;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        LightEngine<?, ?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        return engine == null ? NONE : engine;
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        LightEngine<?, ?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        if (engine != null) {
            engine.queueSectionData(pos.asLong(), data);
        }
    }
}
