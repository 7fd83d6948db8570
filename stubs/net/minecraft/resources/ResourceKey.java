// Stand-in for Minecraft's ResourceKey: a typed registry key (here: the key's name).
package net.minecraft.resources;

public class ResourceKey<T> {
    private final String location;

    private ResourceKey(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + location + "]";
    }
}
