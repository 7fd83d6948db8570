package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;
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
 */
final class TransitHost {
    private static boolean started;

    final MinecraftServer server;
    final ServerLevel overworld;
    final ServerLevel nether;
    final ServerPlayer player;

    private TransitHost() {
        if (!started) {
            ModLoad.mods("sable", "imm_ptl");
            ModLoad load = ModLoad.construct();
            new CyneRaClient(load.container);
            load.modBus.post(new RegisterPayloadHandlersEvent());
            started = true;
        }
        server = new MinecraftServer();
        overworld = new ServerLevel(server, Level.OVERWORLD);
        nether = new ServerLevel(server, Level.NETHER);
        player = new ServerPlayer(server, overworld);
        player.teleportTo(0.5, 64.0, 0.5);
        server.getPlayerList().placeNewPlayer(player);
    }

    static TransitHost start() {
        return new TransitHost();
    }

    /** Runs a command as the player (an op) and returns what it logged. */
    String run(String command) {
        return ModLoad.capturedLog(() -> server.getCommands()
                .performPrefixedCommand(player.createCommandSourceStack().withPermission(4), command));
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
        }
    }

    static List<ServerSubLevel> hulls(ServerLevel level) {
        return new ArrayList<>(SubLevelContainer.getContainer(level).getAllSubLevels());
    }
}
