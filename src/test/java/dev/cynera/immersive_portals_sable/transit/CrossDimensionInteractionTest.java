package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.AppliedMixin;
import dev.cynera.ModLoad;
import dev.cynera.TestServer;
import dev.cynera.immersive_portals_sable.mixin.PlayerCrossDimPlotReachMixin;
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
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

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

    @Test
    void serverReachToAForeignHullGoesThroughItsImage() throws Exception {
        TestServer host = TestServer.start();
        host.run("cynera transit stage nether");
        host.run("cynera transit go 4");
        host.tick(114);  // the bow is through the portal; the deck is still housed in the overworld
        ServerSubLevel deck = TestServer.hulls(host.overworld).getFirst();
        BlockPos bowFloor = BlockPos.containing(deck.logicalPose().transformPositionInverse(new Vec3(0.5, 70.5, 34.5)));
        ServerPlayer watcher = (ServerPlayer) AppliedMixin.onto(PlayerCrossDimPlotReachMixin.class, ServerPlayer.class,
                MinecraftServer.class, ServerLevel.class).getConstructors()[0].newInstance(host.server, host.nether);
        deck.getTrackingPlayers().add(watcher.getUUID());

        watcher.setPos(0.5, 177.0, 36.5);  // beside the bow's image in the nether (y 70 -> 176)
        assertTrue(reaches(watcher, bowFloor));
        watcher.setPos(0.5, 177.0, 80.5);  // the same nether, far beyond reach
        assertFalse(reaches(watcher, bowFloor));
    }

    /** Player.canInteractWithBlock: the mod's HEAD handler, then the game's own distance check. */
    private static boolean reaches(ServerPlayer player, BlockPos pos) throws Exception {
        Method handler = player.getClass().getDeclaredMethod("mic$reachCrossDimensionPlots",
                BlockPos.class, double.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("canInteractWithBlock", true);
        handler.invoke(player, pos, 1.0, cir);
        return cir.isCancelled() ? cir.getReturnValue() : player.canInteractWithBlock(pos, 1.0);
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
