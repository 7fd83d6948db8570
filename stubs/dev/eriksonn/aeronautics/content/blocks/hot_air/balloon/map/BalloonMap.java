// Stand-in for Create Aeronautics' BalloonMap (the mod is not rebuilt): only the members CyneRa calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.ServerBalloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasData;
import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;

import net.minecraft.world.level.LevelAccessor;

public class BalloonMap {
    /** Per-level map attachment; CyneRa reads it reflectively ({@code MAP.get(level)}). */
    public static final LevelAttachment MAP = new LevelAttachment();

    private final List<Balloon> balloons = new ArrayList<>();
    private final List<SavedBalloon> unloadedBalloons = new ArrayList<>();
    private boolean dirty;

    public List<Balloon> getBalloons() {
        return balloons;
    }

    public List<SavedBalloon> getUnloadedBalloons() {
        return unloadedBalloons;
    }

    public void markDirty() {
        dirty = true;
    }

    public static SavedBalloon saveBalloon(ServerBalloon balloon) {
        List<LiftingGasHolder> gas = new ArrayList<>();
        for (LiftingGasHolder holder : balloon.getGasData()) {
            LiftingGasData data = holder.data();
            gas.add(new LiftingGasHolder(holder.type(), new LiftingGasData(data.target, data.amount, data.nudge)));
        }
        return new SavedBalloon(balloon.getBounds(), balloon.getControllerPos(), gas);
    }

    public static class LevelAttachment {
        private final Map<LevelAccessor, BalloonMap> maps = new WeakHashMap<>();

        public synchronized BalloonMap get(LevelAccessor level) {
            return maps.computeIfAbsent(level, l -> new BalloonMap());
        }
    }
}
