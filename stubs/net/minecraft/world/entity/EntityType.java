// Stand-in for Minecraft's EntityType (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;

    public EntityType() {
        this(null);
    }

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    /** A new entity of this type in {@code level} (null when the type has no factory). */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
