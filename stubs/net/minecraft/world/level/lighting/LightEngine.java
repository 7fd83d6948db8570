// Stand-in for Minecraft's LightEngine (the game is not rebuilt): one layer's section data, held in a map.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public class LightEngine<M, S> implements LayerLightEventListener {
    private final Map<Long, DataLayer> sections = new HashMap<>();

    @Override
    public DataLayer getDataLayerData(SectionPos pos) {
        return sections.get(pos.asLong());
    }

    public void queueSectionData(long sectionPos, DataLayer data) {
        if (data == null) {
            sections.remove(sectionPos);
        } else {
            sections.put(sectionPos, data);
        }
    }
}
