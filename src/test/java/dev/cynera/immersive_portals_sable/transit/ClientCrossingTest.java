/*
 * Plays the client side of a hull crossing from the overworld into the nether, in the order the
 * server sends it. The test loads the mods and registers payload handlers so that
 * PacketDistributor calls reach the client handlers. It then creates a ClientSubLevelContainer in
 * each of two loaded client levels, with the departing hull allocated in the overworld. A
 * dimension record, a portal teleport and a stop-tracking payload follow. The teleport parks the
 * id as a ghost, and the stop-tracking does not remove the departing copy. The replacement is then
 * allocated in the nether through the stale-slot wrap. Ticks show the departing copy is kept until
 * the replacement's render section has compiled, and then all transit state for the id is cleared.
 */
package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.CyneRaClient;
import dev.cynera.ModLoad;
import dev.cynera.immersive_portals_sable.mixin.StartTrackingStaleSlotMixin;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.joml.Quaterniond;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.ClientWorldLoader;

/** The client side of a hull crossing from the overworld into the nether. */
class ClientCrossingTest {

    @Test
    void departingCopyIsKeptUntilItsReplacementIsCompiled() throws Exception {
        ModLoad.mods("sable", "imm_ptl");
        ModLoad load = ModLoad.construct();
        new CyneRaClient(load.container);
        // The sendToPlayer calls below depend on the payload handlers this event registers.
        load.modBus.post(new RegisterPayloadHandlersEvent());

        ClientLevel overworld = new ClientLevel(Level.OVERWORLD);
        ClientLevel nether = new ClientLevel(Level.NETHER);
        // The overworld is made the player's level, while ClientWorldLoader also loads the nether
        // so both can hold hulls.
        Minecraft.getInstance().level = overworld;
        ClientWorldLoader.loadWorld(overworld);
        ClientWorldLoader.loadWorld(nether);
        ClientSubLevelContainer owContainer = new ClientSubLevelContainer(overworld, new Vector2i(0, 0), 4, 2);
        ClientSubLevelContainer netherContainer = new ClientSubLevelContainer(nether, new Vector2i(0, 0), 4, 2);
        UUID id = UUID.randomUUID();
        Pose3d pose = new Pose3d();
        pose.position().set(0.5, 65.0, -2.0);
        // The departing copy sits at slot 1,1 of the overworld grid; its replacement later takes
        // slot 2,0 in the nether.
        ClientSubLevel departing = (ClientSubLevel) owContainer.allocateSubLevel(id, 1, 1, pose);
        // The plot spans three blocks along x, one layer at y 64, and seven blocks along z.
        departing.getPlot().setBoundingBox(new BoundingBox3i(64, 64, 64, 66, 64, 70));
        // This player only serves as the addressee for sendToPlayer.
        ServerPlayer viewer = new ServerPlayer(new MinecraftServer(), new ServerLevel(new MinecraftServer(), Level.OVERWORLD));

        // The server tells where the hull lives, then that it crossed into the nether (1:8 scale).
        PacketDistributor.sendToPlayer(viewer, new SubLevelDimensionRecordPayload(id, Level.NETHER));
        // The record payload alone is enough for dimensionOf to report the nether for this id.
        assertSame(Level.NETHER, SubLevelClientDimensions.dimensionOf(id));
        PacketDistributor.sendToPlayer(viewer, new SubLevelPortalTeleportPayload(id, Level.OVERWORLD, Level.NETHER,
                new Vector3d(0.5, 65.0, 0.0), new Vector3d(0.5, 65.0, 0.0), new Quaterniond(), 1.0,
                new Vector3d(0.0, 0.0, -1.0), false, 10));
        // After the teleport payload, the id counts as a parked ghost until the handover finishes.
        assertTrue(SubLevelPortalTransitClient.isParkedGhost(id));
        // The overworld stops tracking it right away: that first stop is spared.
        PacketDistributor.sendToPlayer(viewer, new SubLevelStopTrackingPayload(id));
        // The stop-tracking that arrives right after the crossing leaves the departing copy in
        // place.
        assertFalse(departing.isRemoved());

        // The nether copy arrives (Sable's start-tracking packet, through the mod's wrap of its allocation).
        Pose3d arrival = new Pose3d();
        arrival.position().set(0.5, 65.0, 1.0);
        // The replacement is allocated the way Sable's start-tracking packet does it, with the
        // mod's wrap around the allocation.
        ClientSubLevel replacement = (ClientSubLevel) startTracking(netherContainer, id, 2, 0, arrival);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Not compiled yet (no render data): the departing copy still stands in.
        assertFalse(departing.isRemoved());
        // Because the replacement has no render data yet, the overworld container still returns
        // the departing copy for this id.
        assertSame(departing, owContainer.getSubLevel(id));
        assertTrue(SubLevelPortalTransitClient.hasPendingMeshHandover(id));

        // Sable builds the replacement's render data; one dirty section waits to compile.
        replacement.updateRenderData();
        // The cast gives access to mic$getSectionRenderDispatcher, which is needed to create a
        // section on the replacement's own dispatcher.
        VanillaChunkedSubLevelRenderData data = (VanillaChunkedSubLevelRenderData) replacement.getRenderData();
        SectionRenderDispatcher.RenderSection section = data.mic$getSectionRenderDispatcher().new RenderSection(new BlockPos(128, 64, 0));
        data.allRenderSections().add(section);
        // This tick compiles the new dirty section, and that compilation is what completes the
        // handover.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());

        assertNotSame(SectionRenderDispatcher.CompiledSection.UNCOMPILED, section.getCompiled());
        // The departing copy is removed only after the section compiled.
        assertTrue(departing.isRemoved());
        assertFalse(replacement.isRemoved());
        assertSame(replacement, netherContainer.getSubLevel(id));
        assertFalse(SubLevelPortalTransitClient.isParkedGhost(id));
        // Once the handover completes, neither the ghost flag nor the pending handover remains for
        // this id.
        assertFalse(SubLevelPortalTransitClient.hasPendingMeshHandover(id));
    }

    /** Sable's ClientboundStartTrackingSubLevelPacket.handle, with the mod's WrapOperation around its allocation. */
    private static SubLevel startTracking(ClientSubLevelContainer container, UUID id, int x, int z, Pose3d pose) throws Exception {
        // The handler is looked up by its exact parameter list, so a signature change makes this
        // throw NoSuchMethodException.
        Method wrap = StartTrackingStaleSlotMixin.class.getDeclaredMethod("mic$evictStaleSlotFirst",
                ClientSubLevelContainer.class, UUID.class, int.class, int.class, Pose3d.class, Operation.class);
        wrap.setAccessible(true);
        // The original operation carries out the wrapped allocateSubLevel call, reading its
        // arguments in the order container, id, x, z, pose.
        Operation<SubLevel> original = args -> ((ClientSubLevelContainer) args[0])
                .allocateSubLevel((UUID) args[1], (int) args[2], (int) args[3], (Pose3d) args[4]);
        // The arguments are passed in the same order that original unpacks them.
        return (SubLevel) wrap.invoke(mixinInstance(), container, id, x, z, pose, original);
    }

    private static Object mixinInstance() {
        // An empty anonymous subclass supplies an instance to invoke the handler on.
        return new StartTrackingStaleSlotMixin() {
        };
    }
}
