// Stand-in for Minecraft's ServerPlayer (the game is not rebuilt): a player on the server.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private boolean disconnected;

    public ServerPlayer() {
        this(null, null);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(new EntityType<>(), level);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Permission level is fixed at 0 here; the game uses the player's own permission level.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), this, 0);
    }

    /**
     * Only records the mode; the game's also updates abilities and informs clients.
     */
    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    public void disconnect() {
        disconnected = true;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Moves the player (into {@code level} if it is another one) and sets its rotation. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != serverLevel()) {
            level.addDuringTeleport(this);
            gameMode.setLevel(level);
        }
        connection.teleport(x, y, z, yRot, xRot);
    }
}
