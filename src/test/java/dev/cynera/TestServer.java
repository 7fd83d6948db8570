package dev.cynera;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The mod started as the game starts it (once per test class: the mod keeps its state in statics), then a
 * server with an overworld and a nether, and one op player standing at (0.5, 64, 0.5) facing south.
 * {@code extraMods} join sable and imm_ptl in the loading mod list.
 */
public final class TestServer {
    private static ModLoad started;

    public final ModLoad load;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    public final ServerLevel nether;
    public final ServerPlayer player;

    private TestServer(String... extraMods) {
        if (started == null) {
            List<String> mods = new ArrayList<>(List.of("sable", "imm_ptl"));
            mods.addAll(List.of(extraMods));
            ModLoad.mods(mods.toArray(String[]::new));
            started = ModLoad.construct();
            new CyneRaClient(started.container);
            started.modBus.post(new RegisterPayloadHandlersEvent());
        }
        load = started;
        server = new MinecraftServer();
        overworld = new ServerLevel(server, Level.OVERWORLD);
        nether = new ServerLevel(server, Level.NETHER);
        player = new ServerPlayer(server, overworld);
        player.teleportTo(0.5, 64.0, 0.5);
        server.getPlayerList().placeNewPlayer(player);
    }

    public static TestServer start(String... extraMods) {
        return new TestServer(extraMods);
    }

    /** Runs a command as the player (an op) and returns what it logged. */
    public String run(String command) {
        return ModLoad.capturedLog(() -> server.getCommands()
                .performPrefixedCommand(player.createCommandSourceStack().withPermission(4), command));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
        }
    }

    public static List<ServerSubLevel> hulls(ServerLevel level) {
        return new ArrayList<>(SubLevelContainer.getContainer(level).getAllSubLevels());
    }
}
