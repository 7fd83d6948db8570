// Stand-in for Minecraft's MappedRegistry (the game is not rebuilt): holds the entries of a stand-in registry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final T defaultValue;

    /** {@code defaultValue} is what {@link #get} gives for an unknown id (null for none). */
    public MappedRegistry(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T register(ResourceLocation id, T value) {
        byId.put(id, value);
        byIndex.add(value);
        return value;
    }

    @Override
    public T get(ResourceLocation id) {
        return byId.getOrDefault(id, defaultValue);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id) : defaultValue;
    }

    @Override
    public int getId(T value) {
        return byIndex.indexOf(value);
    }
}
