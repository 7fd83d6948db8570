/*
 * Keeps a concurrent map from sub-level UUID to the dimension the server reports for it, filled by
 * record, queried by dimensionOf and emptied by clear. ensureClientLevel asks Immersive Portals'
 * client world loader to open a dimension other than the player's own. loadedLevelsAround lists a
 * level followed by the other levels that are loaded: all server levels on a server, or the levels
 * in the Immersive Portals loader map on a client.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.ClientWorldLoader;

/**
 * The dimension each cross-dimension sub-level is in, as told by the server.
 */
public final class SubLevelClientDimensions
{
    /**
     * ConcurrentHashMap rejects null keys and values, so record must be given a non-null id and
     * dimension.
     */
    private static final Map<UUID, ResourceKey<Level>> DIMENSIONS = new ConcurrentHashMap<>();

    private SubLevelClientDimensions()
    {
    }

    public static void record(final UUID subLevelId, final ResourceKey<Level> dimension)
    {
        DIMENSIONS.put(subLevelId, dimension);
    }

    /**
     * Loads the client view of {@code dimension} through Immersive Portals when
     * the player is in another dimension. Failures are logged, not thrown.
     */
    public static void ensureClientLevel(final ResourceKey<Level> dimension)
    {
        // Nothing is loaded when the home-container sync gate reports false or no dimension is
        // given.
        if (!SubLevelHomeContainerSync.enabled() || dimension == null)
        {
            return;
        }
        final ClientLevel viewer = Minecraft.getInstance().level;
        // No extra view is needed before any client level exists, or when the player is already in
        // that dimension.
        if (viewer == null || viewer.dimension() == dimension)
        {
            return;
        }
        try
        {
            // The returned level is discarded; the call is made only for its loading effect.
            ClientWorldLoader.getWorld(dimension);
        }
        catch (final Throwable t)
        {
            ImmersivePortalsSablePatch.LOGGER.error(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] could not open a client view of {} for a cross-dimension sub-level - its sync will be dropped until that dimension is loaded some other way.",
                dimension.location(),
                t
            );
        }
    }

    public static ResourceKey<Level> dimensionOf(final UUID subLevelId)
    {
        return DIMENSIONS.get(subLevelId);
    }

    /**
     * @return {@code level} followed by every other loaded level: all server
     *     levels on the server, the levels Immersive Portals has loaded on the
     *     client
     */
    public static List<Level> loadedLevelsAround(final Level level)
    {
        if (level == null)
        {
            return List.of();
        }
        final List<Level> levels = new ArrayList<>(2);
        levels.add(level);
        // The server branch returns early, so the client-only loader is never touched on the
        // server.
        if (level instanceof ServerLevel serverLevel)
        {
            for (final ServerLevel other : serverLevel.getServer().getAllLevels())
            {
                if (other != level)
                {
                    levels.add(other);
                }
            }
            return levels;
        }
        try
        {
            // The loop iterates over a snapshot of the loader's keys, so changes to the map while
            // levels are fetched do not affect it.
            for (final ResourceKey<Level> loaded : List.copyOf(
                ClientWorldLoader.WORLD_RENDERER_MAP.keySet()
            ))
            {
                if (loaded == level.dimension())
                {
                    continue;
                }
                final ClientLevel other = ClientWorldLoader.getWorld(loaded);
                // Null results are skipped, so the list holds only real levels.
                if (other != null)
                {
                    levels.add(other);
                }
            }
        }
        catch (final Throwable ignored)
        {
        }
        // If the loader throws, the levels gathered so far are returned, which is at least the
        // given level.
        return levels;
    }

    public static void clear()
    {
        // Drops every recorded dimension at once.
        DIMENSIONS.clear();
    }
}
