/*
 * Checks where plot-chunk packets go once the transit deck has crossed into the nether. The test
 * stages the nether rig, drives the deck for 200 ticks, and adds a second player far from the
 * hull. It then creates the chunk map and chunk holder mixins as anonymous subclasses and sets
 * their shadowed level fields by reflection. Each handler gets a cancellable
 * CallbackInfoReturnable, and the test checks whether the handler cancelled and what it returned.
 * Finally it calls the static physics ticket handler once for a chunk the server holds and once
 * for a chunk it does not.
 */
package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.cynera.immersive_portals_sable.mixin.ChunkHolderPlotBroadcastMixin;
import dev.cynera.immersive_portals_sable.mixin.ChunkMapPlotPlayersMixin;
import dev.cynera.immersive_portals_sable.mixin.PhysicsChunkTicketLoadedMixin;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Once the lab's deck has crossed into the nether, the nether's chunk map and chunk holders send its plot
 * chunks to the players tracking the hull (the rider), not to Immersive Portals' by-distance list; other chunks keep
 * their normal path. The handlers are called as Immersive Portals' getPlayers handlers would be.
 */
class PlotChunkPacketsTest {

    /**
     * Returns the first declared method whose name matches, whatever its parameters, so handler
     * names used here must be unique in the mixin. For a static handler, self is null.
     */
    private static Object call(Class<?> mixin, Object self, String name, Object... args) throws Exception {
        for (Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(self, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Stands in for what Mixin would supply at runtime: it writes the shadowed field directly on
     * the anonymous instance.
     */
    private static void shadow(Class<?> mixin, Object self, String field, Object value) throws Exception {
        Field shadow = mixin.getDeclaredField(field);
        shadow.setAccessible(true);
        shadow.set(self, value);
    }

    @SuppressWarnings("unchecked")
    @Test
    void plotChunksGoToThePlayersTrackingTheHull() throws Exception {
        TestServer host = TestServer.start();
        host.run("cynera transit stage nether");
        host.run("cynera transit go 4");
        // After 200 ticks at speed 4, the hull list of the nether is expected to hold the deck,
        // and getFirst() relies on that.
        host.tick(200);
        ServerSubLevel arrived = TestServer.hulls(host.nether).getFirst();
        BoundingBox3ic box = arrived.getPlot().getBoundingBox();
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity. For example, minX 1000 gives chunk x 62 and minX -1 gives -1, so this
        // is the chunk that holds the plot's min corner.
        ChunkPos plotChunk = new ChunkPos(box.minX() >> 4, box.minZ() >> 4);
        // Chunk (0, 2) covers blocks x 0 to 15 and z 32 to 47, which is ordinary level terrain and
        // not plot space.
        ChunkPos terrainChunk = new ChunkPos(0, 2);
        // A second player who never came near the hull, standing out of tracking range.
        ServerPlayer bystander = new ServerPlayer(host.server, host.nether);
        bystander.teleportTo(0.5, 180.0, 600.5);
        host.server.getPlayerList().placeNewPlayer(bystander);
        // One tick lets the server place the new player before the handlers are asked for
        // recipients.
        host.tick(1);

        ChunkMapPlotPlayersMixin chunkMap = new ChunkMapPlotPlayersMixin() {
        };
        shadow(ChunkMapPlotPlayersMixin.class, chunkMap, "level", host.nether);
        ChunkHolderPlotBroadcastMixin holder = new ChunkHolderPlotBroadcastMixin() {
        };
        shadow(ChunkHolderPlotBroadcastMixin.class, holder, "levelHeightAccessor", host.nether);

        // The second argument makes the callback cancellable, and setting a return value on it is
        // what cancels it.
        CallbackInfoReturnable<List<ServerPlayer>> mapPlayers = new CallbackInfoReturnable<>("getPlayers", true);
        call(ChunkMapPlotPlayersMixin.class, chunkMap, "mic$plotChunksGoToSubLevelTrackers", plotChunk, false, mapPlayers);
        assertTrue(mapPlayers.isCancelled());
        // Only the rider is returned. The bystander at z 600.5 is left out even though it is in
        // the same level.
        assertEquals(List.of(host.player), mapPlayers.getReturnValue());
        CallbackInfoReturnable<List<ServerPlayer>> holderPlayers = new CallbackInfoReturnable<>("redirectGetPlayers", true);
        // The PlayerProvider is null here, so this plot-chunk path has to answer without reading
        // it.
        call(ChunkHolderPlotBroadcastMixin.class, holder, "mic$plotBroadcastsGoToSubLevelTrackers",
                (ChunkHolder.PlayerProvider) null, plotChunk, false, holderPlayers);
        assertEquals(List.of(host.player), holderPlayers.getReturnValue());

        // Terrain chunks, and the overworld's copy of the same chunk position, keep the normal path.
        CallbackInfoReturnable<List<ServerPlayer>> terrain = new CallbackInfoReturnable<>("getPlayers", true);
        call(ChunkMapPlotPlayersMixin.class, chunkMap, "mic$plotChunksGoToSubLevelTrackers", terrainChunk, false, terrain);
        assertFalse(terrain.isCancelled());
        // Pointing the holder at the overworld asks about the same chunk position in a level the
        // hull has already left.
        shadow(ChunkHolderPlotBroadcastMixin.class, holder, "levelHeightAccessor", host.overworld);
        CallbackInfoReturnable<List<ServerPlayer>> emptied = new CallbackInfoReturnable<>("redirectGetPlayers", true);
        call(ChunkHolderPlotBroadcastMixin.class, holder, "mic$plotBroadcastsGoToSubLevelTrackers",
                (ChunkHolder.PlayerProvider) null, plotChunk, false, emptied);
        // Both outcomes are accepted here: no return value set at all, or an empty list.
        assertTrue(emptied.getReturnValue() == null || emptied.getReturnValue().isEmpty());

        // Sable's physics ticket check takes a chunk the server already holds as loaded enough; others it decides itself.
        host.nether.getChunkSource().getChunk(plotChunk.x, plotChunk.z, true);
        CallbackInfoReturnable<Boolean> held = new CallbackInfoReturnable<>("isChunkLoadedEnough", true);
        call(PhysicsChunkTicketLoadedMixin.class, null, "mic$acceptFullyLoadedChunks", host.nether, plotChunk.x, plotChunk.z, held);
        assertTrue(held.getReturnValue());
        CallbackInfoReturnable<Boolean> notHeld = new CallbackInfoReturnable<>("isChunkLoadedEnough", true);
        // Chunk (9000, 9000) is never loaded, so the handler must leave the callback alone and let
        // Sable decide.
        call(PhysicsChunkTicketLoadedMixin.class, null, "mic$acceptFullyLoadedChunks", host.nether, 9000, 9000, notHeld);
        assertFalse(notHeld.isCancelled());
        assertNull(notHeld.getReturnValue());
    }
}
