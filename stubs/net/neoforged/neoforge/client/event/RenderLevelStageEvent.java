// Stand-in for NeoForge's RenderLevelStageEvent: posted at each stage of level rendering.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, DeltaTracker partialTick) {
        this.stage = stage;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public static class Stage {
        /**
         * Only AFTER_SKY exists in this stub, while NeoForge defines a stage for each step of
         * level rendering.
         */
        public static final Stage AFTER_SKY = new Stage("after_sky");

        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
