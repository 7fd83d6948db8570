package dev.cynera.immersive_portals_sable.mount;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The mod started as the game starts it (once per test class, as the mod keeps its state in statics), then a
 * server with its overworld (with Sable's plot grid) and one player.
 */
final class MountHost {
    private static ModLoad load;

    final MinecraftServer server;
    final ServerLevel overworld;
    final ServerPlayer player;

    private MountHost() {
        if (load == null) {
            ModLoad.mods("sable", "imm_ptl");
            load = ModLoad.construct();
            new CyneRaClient(load.container);
            load.modBus.post(new RegisterPayloadHandlersEvent());
        }
        server = new MinecraftServer();
        overworld = new ServerLevel(server, Level.OVERWORLD);
        player = new ServerPlayer(server, overworld);
        player.teleportTo(0.5, 64.0, 0.5);
        overworld.addNewPlayer(player);
        server.getPlayerList().getPlayers().add(player);
    }

    static MountHost start() {
        return new MountHost();
    }

    ServerSubLevelContainer container() {
        return SubLevelContainer.getContainer(overworld);
    }
}
