package dev.cynera.immersive_portals_sable;

import dev.cynera.core.ModIds;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class MicImmersivePortalsBridge {

    /** micimmptl versions below this one count as the old copy. */
    private static final ArtifactVersion FIRST_VERSION_WITHOUT_SABLE = new DefaultArtifactVersion("1.3.0");

    /** Cached result of the old-copy scan; {@code null} until first queried. */
    private static volatile Boolean oldCopyInstalled;

    /** Cached {@code RenderedPortalChunkPinning.isChunkPinnedFor}, or {@code null} if absent/unresolvable. */
    private static volatile Method isChunkPinnedFor;
    private static volatile boolean pinningLookedUp;

    private MicImmersivePortalsBridge() {
    }

    /**
     * Whether an installed micimmptl is older than {@link #FIRST_VERSION_WITHOUT_SABLE}.
     * The result is cached after the first call.
     */
    public static boolean oldMicImmersivePortalsInstalled() {
        Boolean cached = oldCopyInstalled;
        if (cached != null) {
            return cached;
        }
        boolean result = false;
        try {
            LoadingModList loading = LoadingModList.get();
            if (loading != null) {
                ModFileInfo file = loading.getModFileById(ModIds.MIC_IMMERSIVE_PORTALS);
                if (file != null) {
                    for (IModInfo info : file.getMods()) {
                        if (ModIds.MIC_IMMERSIVE_PORTALS.equals(info.getModId())
                                && info.getVersion().compareTo(FIRST_VERSION_WITHOUT_SABLE) < 0) {
                            result = true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            result = false;
        }
        oldCopyInstalled = result;
        return result;
    }

    /**
     * Whether micimmptl's {@code RenderedPortalChunkPinning} holds this chunk pinned for
     * {@code player} in {@code dimension}, called reflectively.
     *
     * <p>Returns {@code false} when micimmptl is absent or the call fails.
     */
    public static boolean isChunkPinnedFor(ServerPlayer player, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Method method = pinning();
        if (method == null) {
            return false;
        }
        try {
            return (boolean) method.invoke(null, player, dimension, chunkX, chunkZ);
        } catch (Throwable t) {
            return false;
        }
    }

    private static Method pinning() {
        if (pinningLookedUp) {
            return isChunkPinnedFor;
        }
        synchronized (MicImmersivePortalsBridge.class) {
            if (pinningLookedUp) {
                return isChunkPinnedFor;
            }
            Method found = null;
            try {
                if (ModList.get() != null && ModList.get().isLoaded(ModIds.MIC_IMMERSIVE_PORTALS)) {
                    var pinning = Class.forName("dev.micimmptl.immptl.RenderedPortalChunkPinning");
                    found = pinning.getMethod("isChunkPinnedFor",
                            ServerPlayer.class, ResourceKey.class, int.class, int.class);
                }
            } catch (Throwable ignored) {
                found = null;
            }
            isChunkPinnedFor = found;
            pinningLookedUp = true;
            return found;
        }
    }
}
