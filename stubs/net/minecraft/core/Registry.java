// Stand-in for Minecraft's Registry (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    T get(ResourceLocation id);

    int getId(T value);

    T byId(int id);
}
