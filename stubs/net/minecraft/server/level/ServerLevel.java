// Stand-in for Minecraft's ServerLevel: a dimension on the server, its chunks, entities and players.
// As with Sable, an Immersive Portals portal added inside a live hull's plot is first kicked out to
// its place in the world (EntitySubLevelUtil.kickEntity); other entities are added where they are.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.joml.Vector2i;
import qouteall.imm_ptl.core.portal.Portal;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        server.addLevel(this);
        // Sable's mixin gives every server level its plot grid, far out in the level.
        new ServerSubLevelContainer(this, new Vector2i(PLOT_GRID_ORIGIN, PLOT_GRID_ORIGIN), PLOT_GRID_SIDE, PLOT_LOG_SIZE);
    }

    private static final int PLOT_GRID_ORIGIN = 1 << 16;
    private static final int PLOT_GRID_SIDE = 64;
    private static final int PLOT_LOG_SIZE = 2;

    /**
     * One game tick of this level: time advances, each entity's position becomes its old one,
     * Sable's mixin steps the level's physics and
     * tracking, then the entities tick and removed ones leave.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (Entity entity : entities) {
            entity.setOldPosAndRot();
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(this);
        if (container != null) {
            container.physicsSystem().tick();
            container.trackingSystem().tick(container);
        }
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && entity.level() == this) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** What the last save kept: the level's hulls, through Sable's serializer. */
    private final List<SubLevelData> savedSubLevels = new ArrayList<>();

    /** Saves the level: with Sable, each of its hulls. */
    public void save(boolean flush) {
        savedSubLevels.clear();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(this);
        if (container != null) {
            for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                savedSubLevels.add(SubLevelSerializer.toData(subLevel, List.of()));
            }
        }
    }

    /** A player joining the server enters this level. */
    public void addNewPlayer(ServerPlayer player) {
        if (!entities.contains(player)) {
            addEntity(player);
        }
    }

    /** Sable kicks a portal appearing in a live hull's plot out to the world before it joins. */
    @Override
    protected boolean addEntity(Entity entity) {
        if (entity instanceof Portal && Sable.HELPER.getContaining(this, entity.position()) instanceof SubLevel hull) {
            EntitySubLevelUtil.kickEntity(hull, entity);
        }
        return super.addEntity(entity);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Entities tick where the chunk is loaded. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Takes {@code entity} out of its current level into this one (a change of dimension). */
    public void addDuringTeleport(Entity entity) {
        if (entity.level() instanceof ServerLevel from) {
            from.entities.remove(entity);
        }
        entity.setLevel(this);
        addEntity(entity);
    }
}
