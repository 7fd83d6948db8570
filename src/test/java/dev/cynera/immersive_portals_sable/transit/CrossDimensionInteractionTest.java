package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.ModLoad;
import dev.cynera.immersive_portals_sable.mixin.ServerPlayerGameModeCrossDimMixin;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Digging a plot block of a hull that lives in another dimension lands in the hull's own level. */
class CrossDimensionInteractionTest {

    @Test
    void digOnAForeignHullLandsInItsHomeLevel() throws Exception {
        ModLoad.mods("sable", "imm_ptl");
        ModLoad.construct();
        MinecraftServer server = new MinecraftServer();
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD);
        ServerLevel nether = new ServerLevel(server, Level.NETHER);
        ServerPlayer player = new ServerPlayer(server, overworld);
        ServerSubLevel hull = (ServerSubLevel) SubLevelContainer.getContainer(nether)
                .allocateSubLevel(UUID.randomUUID(), 0, 0, new Pose3d());
        ChunkPos plotChunk = hull.getPlot().getChunkMin();
        BlockPos deck = new BlockPos((plotChunk.x << 4) + 1, 64, (plotChunk.z << 4) + 1);

        // Not shown to the player yet: the dig stays in the player's level.
        assertSame(overworld, dig(player, deck));
        // The player sees the hull (it tracks it through the portal): the dig lands in the nether.
        hull.getTrackingPlayers().add(player.getUUID());
        assertSame(nether, dig(player, deck));
        // A position outside the plot grid is the player's own world.
        assertSame(overworld, dig(player, new BlockPos(3, 64, 3)));
    }

    /** ServerPlayerGameMode's digging paths read this.level through the mod's WrapOperation. */
    private static ServerLevel dig(ServerPlayer player, BlockPos pos) throws Exception {
        ServerPlayerGameModeCrossDimMixin mixin = new ServerPlayerGameModeCrossDimMixin() {
        };
        Field shadow = ServerPlayerGameModeCrossDimMixin.class.getDeclaredField("player");
        shadow.setAccessible(true);
        shadow.set(mixin, player);
        Method wrap = ServerPlayerGameModeCrossDimMixin.class.getDeclaredMethod("mic$digInHomeLevelOfCrossDimPlot",
                ServerPlayerGameMode.class, Operation.class, BlockPos.class);
        wrap.setAccessible(true);
        Operation<ServerLevel> ownLevel = args -> player.serverLevel();
        return (ServerLevel) wrap.invoke(mixin, new ServerPlayerGameMode(player), ownLevel, pos);
    }
}
