// Stand-in for Immersive Portals' ServerTeleportationManager (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.teleportation;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.McHelper;

public class ServerTeleportationManager {
    private static final Map<MinecraftServer, ServerTeleportationManager> MANAGERS = new WeakHashMap<>();

    public static ServerTeleportationManager of(MinecraftServer server) {
        synchronized (MANAGERS) {
            return MANAGERS.computeIfAbsent(server, s -> new ServerTeleportationManager());
        }
    }

    /** Moves the player's eye to {@code newEyePos}, into the level of {@code dimension} if it is another one. */
    public void teleportPlayer(ServerPlayer player, ResourceKey<Level> dimension, Vec3 newEyePos) {
        ServerLevel destination = player.getServer() == null ? null : player.getServer().getLevel(dimension);
        if (player.level().dimension() != dimension && destination != null) {
            Vec3 feet = newEyePos.subtract(McHelper.getEyeOffset(player));
            player.teleportTo(destination, feet.x, feet.y, feet.z, player.getYRot(), player.getXRot());
        }
        if (player.level().dimension() == dimension) {
            McHelper.setEyePos(player, newEyePos, newEyePos);
        }
    }

    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dimension, Vec3 newPos) {
        if (player.level().dimension() == dimension) {
            player.setPos(newPos);
        }
    }

    /** Moves the entity's eye to {@code newEyePos}, into the level of {@code dimension} if it is another one: the entity now there. */
    public Entity changeEntityDimension(Entity entity, ResourceKey<Level> dimension, Vec3 newEyePos, boolean recreate) {
        ServerLevel destination = entity.level() instanceof ServerLevel level ? level.getServer().getLevel(dimension) : null;
        if (entity.level().dimension() != dimension && destination != null) {
            destination.addDuringTeleport(entity);
        }
        if (entity.level().dimension() == dimension) {
            McHelper.setEyePos(entity, newEyePos, newEyePos);
        }
        return entity;
    }
}
