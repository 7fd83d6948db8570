// Stand-in for Minecraft's ResourceKey: a typed registry key (here: the key's name).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = ResourceLocation.fromNamespaceAndPath("minecraft", "root");

    private final String location;
    private final ResourceLocation registryName;
    private final ResourceLocation id;

    private ResourceKey(String location) {
        this(ROOT, ResourceLocation.parse(location));
    }

    private ResourceKey(ResourceLocation registryName, ResourceLocation id) {
        this.location = id.toString();
        this.registryName = registryName;
        this.id = id;
    }

    /** Keys are interned, as in the game: equal keys are the same object. */
    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registryName, ResourceLocation id) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registryName + " / " + id,
                k -> new ResourceKey<>(registryName, id));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return intern(registry.id, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation id) {
        return intern(ROOT, id);
    }

    public ResourceLocation location() {
        return id;
    }

    @Override
    public String toString() {
        // Shows only the id, while the game's key shows its registry name, a slash and then the
        // id.
        return "ResourceKey[" + location + "]";
    }
}
