// Stand-in for Minecraft's ClientLevel (the game is not rebuilt): a client-side Level whose
// chunks and light live in its ClientChunkCache; its entities are the ones it renders.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    /** The real game tells the level renderer; there is no renderer here. */
    public void onChunkLoaded(ChunkPos pos) {
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }
}
