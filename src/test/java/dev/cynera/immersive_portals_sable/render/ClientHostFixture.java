package dev.cynera.immersive_portals_sable.render;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.joml.Vector2i;

import qouteall.imm_ptl.core.ClientWorldLoader;

/** Client fixture: the mod loaded on both sides, the player in the overworld, the nether loaded by Immersive Portals. */
final class ClientHostFixture {
    final ClientLevel overworld = new ClientLevel(Level.OVERWORLD);
    final ClientLevel nether = new ClientLevel(Level.NETHER);
    final ClientSubLevelContainer overworldHulls = new ClientSubLevelContainer(overworld, new Vector2i(0, 0), 4, 2);
    final ClientSubLevelContainer netherHulls = new ClientSubLevelContainer(nether, new Vector2i(0, 0), 4, 2);

    ClientHostFixture() {
        ModLoad.mods("sable", "imm_ptl");
        ModLoad load = ModLoad.construct();
        new CyneRaClient(load.container);
        load.modBus.post(new RegisterPayloadHandlersEvent());
        Minecraft.getInstance().level = overworld;
        ClientWorldLoader.loadWorld(overworld);
        ClientWorldLoader.loadWorld(nether);
    }

    /** A 3x1x3 deck in plot slot (slotX, 1), its plot origin at {@code x, y, z} in the world. */
    static ClientSubLevel hull(ClientSubLevelContainer container, int slotX, double x, double y, double z) {
        Pose3d pose = new Pose3d();
        pose.position().set(x, y, z);
        ClientSubLevel hull = (ClientSubLevel) container.allocateSubLevel(UUID.randomUUID(), slotX, 1, pose);
        int minX = (slotX << 6) + 1;
        hull.getPlot().setBoundingBox(new BoundingBox3i(minX, 64, 65, minX + 2, 64, 67));
        return hull;
    }

    /** Light data for the whole section around (x, y, z), as a light packet would bring it. */
    static void light(ClientLevel level, LightLayer layer, int x, int y, int z, int value) {
        level.getChunkSource().getChunk(x >> 4, z >> 4, true);
        byte[] nibbles = new byte[2048];
        Arrays.fill(nibbles, (byte) (value | value << 4));
        level.getLightEngine().queueSectionData(layer, SectionPos.of(x >> 4, y >> 4, z >> 4), new DataLayer(nibbles));
    }
}
