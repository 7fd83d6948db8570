// Stand-in for Immersive Portals' ClientWorldLoader (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientWorldLoader {
    public static final Map<ResourceKey<Level>, LevelRenderer> WORLD_RENDERER_MAP = new HashMap<>();
    private static final Map<ResourceKey<Level>, ClientLevel> CLIENT_WORLD_MAP = new HashMap<>();

    /** The loaded client world of {@code dimension}; the player's own world when it is that dimension. */
    public static ClientLevel getWorld(ResourceKey<Level> dimension) {
        ClientLevel loaded = CLIENT_WORLD_MAP.get(dimension);
        if (loaded != null) {
            return loaded;
        }
        ClientLevel current = Minecraft.getInstance().level;
        return current != null && current.dimension() == dimension ? current : null;
    }

    /** Stand-in only: a client world Immersive Portals has loaded, with its renderer (the real loader makes both on demand). */
    public static void loadWorld(ClientLevel level) {
        CLIENT_WORLD_MAP.put(level.dimension(), level);
        WORLD_RENDERER_MAP.putIfAbsent(level.dimension(), new LevelRenderer());
    }
}
