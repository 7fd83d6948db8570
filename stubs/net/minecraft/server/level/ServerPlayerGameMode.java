// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and digging state.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private BlockPos destroyPos;
    private BlockPos delayedDestroyPos;
    private boolean isDestroyingBlock;
    private boolean hasDelayedDestroy;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /**
     * Only swaps the field; the game's also keeps the previous mode and updates the player's
     * abilities.
     */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = gameType;
        return true;
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }
}
