// Stand-in for Minecraft's Level (the game is not rebuilt).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Blocks and entities are held in plain collections; lighting and chunks in a {@link ChunkSource}.
 * Sable mixes {@link LevelPoseProviderExtension} into every level: a client sees a sub-level at its render pose.
 */
public class Level implements LevelAccessor, BlockAndTintGetter, LevelPoseProviderExtension {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ChunkSource chunkSource;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);

    public Level() {
        this(null, false);
    }

    /** The dimension type follows the vanilla dimensions: no sky and 256 blocks high in the Nether. */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, dimension == NETHER
                ? new DimensionType(false, 0, 256)
                : new DimensionType(true, -64, 384), isClientSide);
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
        this.chunkSource = new ChunkSource(this);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    @Override
    public Pose3dc sable$getPose(SubLevel subLevel) {
        return subLevel instanceof ClientSubLevel client ? client.renderPose() : subLevel.logicalPose();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunk(x, z, true);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * Air for any position with no entry; the game gives void air outside the build height.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * Any height is accepted and flags are ignored; the game refuses positions outside the build
     * height and uses flags for neighbour updates and client sync.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        BlockState old = state.isAir() ? blocks.remove(key) : blocks.put(key, state);
        return old == null ? !state.isAir() : !old.equals(state);
    }

    /**
     * Always leaves air and ignores isMoving; the game leaves the block's fluid behind, so a
     * waterlogged block becomes water.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** One above the highest non-air block of the column (the bottom of the world when it is empty). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and any non-air block counts; the game's types differ,
        // e.g. MOTION_BLOCKING skips blocks that neither block motion nor hold fluid.
        int top = getMinBuildHeight();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() == x && pos.getZ() == z && !entry.getValue().isAir()) {
                top = Math.max(top, pos.getY() + 1);
            }
        }
        return top;
    }

    /** Whether no block (each block with collision a full cube) overlaps {@code box}. */
    public boolean noCollision(AABB box) {
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (entry.getValue().getBlock().hasCollision() && new AABB(entry.getKey()).intersects(box)) {
                return false;
            }
        }
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    /** As the game does, an entity joining the level posts {@link EntityJoinLevelEvent}; a cancelled one stays out. */
    protected boolean addEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        // The same entity or UUID can be added twice here; the server's entity manager refuses a
        // UUID it already holds.
        return entities.add(entity);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(type.cast(entity))) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
    }

    /** Walks the blocks along the segment (every non-air block counts as a full cube) and returns the first hit. */
    public BlockHitResult clip(ClipContext context) {
        // Block and fluid modes are ignored: the game takes each block's shape from the mode, so a
        // flower stops a COLLIDER ray here but not there, and fluids stop only rays whose fluid
        // mode asks for them.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = d.x > 0 ? 1 : d.x < 0 ? -1 : 0;
        int stepY = d.y > 0 ? 1 : d.y < 0 ? -1 : 0;
        int stepZ = d.z > 0 ? 1 : d.z < 0 ? -1 : 0;
        double dtX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x);
        double dtY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y);
        double dtZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
        double tX = stepX == 0 ? Double.MAX_VALUE : dtX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tY = stepY == 0 ? Double.MAX_VALUE : dtY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tZ = stepZ == 0 ? Double.MAX_VALUE : dtZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        double t = 0.0;
        Direction face = Direction.getNearest(-d.x, -d.y, -d.z);
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!getBlockState(pos).isAir()) {
                return new BlockHitResult(from.add(d.scale(t)), face, pos, t == 0.0);
            }
            if (tX <= tY && tX <= tZ) {
                t = tX;
                tX += dtX;
                x += stepX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tY <= tZ) {
                t = tY;
                tY += dtY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tZ;
                tZ += dtZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z).getOpposite(), BlockPos.containing(to));
    }
}
