/*
 * Portals lit on a Sable hull are tested for riding it on the server, keeping their mount through
 * save data and being placed on clients. Each server test assembles a three-plank deck into a hull
 * and lights a nether portal above it. The portal's block shape is in the hull's plot, while its
 * entity sits at the world place. Physics ticks then move the hull, and the tests compare the
 * portal's origin and axis with the hull's logical pose. Posting ServerStoppedEvent clears
 * server-side mount state. The client test drives placement with binding and unbind payloads plus
 * ClientTickEvent.Post.
 */
package dev.cynera.immersive_portals_sable.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.cynera.AppliedMixin;
import dev.cynera.immersive_portals_sable.mixin.PortalMountPersistenceMixin;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import qouteall.imm_ptl.core.portal.nether_portal.NetherPortalEntity;

/** Portals built on a hull (a 3-plank deck at z = 10) ride it, keep their mount across a save, and are re-placed on clients. */
class SubLevelMountedPortalsTest {

    /**
     * The planks are placed in the world first and then assembled around the middle plank (1, 64,
     * 10), with a box covering exactly x 0..2 at y 64, z 10.
     */
    private static ServerSubLevel deck(TestServer host) {
        List<BlockPos> planks = List.of(new BlockPos(0, 64, 10), new BlockPos(1, 64, 10), new BlockPos(2, 64, 10));
        for (BlockPos pos : planks) {
            host.overworld.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        }
        return SubLevelAssemblyHelper.assembleBlocks(host.overworld, planks.get(1), planks, new BoundingBox3i(0, 64, 10, 2, 64, 10));
    }

    /** A nether portal lit in a 1x2 opening above the deck's middle plank: its shape lies in the plot, the entity at its world place. */
    private static BreakablePortalEntity litOnDeck(TestServer host, ServerSubLevel deck, BreakablePortalEntity portal) {
        // The opening is one block wide and two high, right above the middle plank, on the Z axis.
        Set<BlockPos> opening = Set.of(new BlockPos(1, 65, 10), new BlockPos(1, 66, 10));
        // The kept shape is mapped into plot coordinates, which ties the portal to the deck; the
        // off-deck portal below keeps a world-space shape and is not mounted.
        portal.blockPortalShape = new BlockPortalShape(
                opening.stream().map(pos -> plot(deck, pos)).collect(Collectors.toSet()), Direction.Axis.Z);
        // This second, world-space shape only sets the entity's origin, axes and size at the
        // frame's world place; it is not stored on the portal.
        new BlockPortalShape(opening, Direction.Axis.Z).initPortalPosAxisShape(portal, Direction.AxisDirection.POSITIVE);
        portal.setDestination(new Vec3(1.5, 100.0, 10.5));
        // By the time this returns the portal counts as mounted, as the save test's first
        // assertion shows.
        host.overworld.addFreshEntity(portal);
        return portal;
    }

    /**
     * The block's centre goes through the inverse pose and is floored, so a world block maps to
     * the plot block the hull holds at its current pose.
     */
    private static BlockPos plot(ServerSubLevel deck, BlockPos world) {
        return BlockPos.containing(deck.logicalPose().transformPositionInverse(Vec3.atCenterOf(world)));
    }

    @Test
    void mountedPortalFollowsItsHullAndReaimsItsTwin() {
        TestServer host = TestServer.start();
        ServerLevel nether = new ServerLevel(host.server, Level.NETHER);
        NetherPortalEntity twin = NetherPortalEntity.ENTITY_TYPE.create(nether);
        nether.addFreshEntity(twin);
        ServerSubLevel deck = deck(host);
        BreakablePortalEntity portal = NetherPortalEntity.ENTITY_TYPE.create(host.overworld);
        portal.setDestinationDimension(Level.NETHER);
        // Pointing reversePortalId at the twin is what lets the hull's motion re-aim the twin,
        // checked after the ticks.
        portal.reversePortalId = twin.getUUID();
        litOnDeck(host, deck, portal);
        // The origin is stored in plot space while the hull is still where it was assembled.
        Vec3 plotOrigin = deck.logicalPose().transformPositionInverse(portal.getOriginPos());
        // The axis is taken as is, which treats the freshly assembled hull as unrotated, so it
        // also serves as the plot-space axis.
        Vec3 plotAxisW = portal.getAxisW();

        // One second at 4 blocks/s along z while turning at 1 rad/s about y.
        SubLevelContainer.getContainer(host.overworld).physicsSystem().getPhysicsHandle(deck)
                .addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, 4.0), new Vector3d(0.0, 1.0, 0.0));
        for (int tick = 0; tick < 20; tick++) {
            host.server.tickServer(() -> true);
        }
        // The deck starts at z 10.5 and moves 4 blocks/s for 20 ticks (one second), so 10.5 + 4 =
        // 14.5.
        assertEquals(14.5, deck.logicalPose().position().z, 1e-9);
        // The expected origin comes from the moved pose; the axis check below uses
        // transformNormal, which applies only the rotation.
        Vec3 expected = deck.logicalPose().transformPosition(plotOrigin);
        assertEquals(0.0, portal.getOriginPos().distanceTo(expected), 1e-9);
        assertEquals(0.0, portal.getAxisW().distanceTo(deck.logicalPose().transformNormal(plotAxisW)), 1e-9);
        // The nether-side twin leads back to where the portal is now.
        assertEquals(0.0, twin.getDestPos().distanceTo(portal.getOriginPos()), 1e-9);
        // The twin is bound to the same deck, not just re-aimed once.
        assertTrue(SubLevelMountedPortals.isMountedOn(twin, deck));
        // The player tracking the deck was sent the binding: its client still holds the mount once the server forgets it.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(host.server));
        // This is the counterpart of the save test, where a portal that was never ticked reads as
        // unmounted after the stop.
        assertTrue(SubLevelMountedPortals.isMounted(portal));
    }

    @Test
    void portalOffTheHullStaysAndPortalOnARemovedHullGoesWithIt() {
        TestServer host = TestServer.start();
        ServerSubLevel deck = deck(host);
        BreakablePortalEntity onDeck = litOnDeck(host, deck, NetherPortalEntity.ENTITY_TYPE.create(host.overworld));
        // Lit in a world-space frame right above the deck's place: not the deck's to carry.
        BreakablePortalEntity offDeck = NetherPortalEntity.ENTITY_TYPE.create(host.overworld);
        // This frame sits two blocks above the portal on the deck, in world coordinates, so no
        // plot mapping is applied.
        Set<BlockPos> worldOpening = Set.of(new BlockPos(1, 68, 10), new BlockPos(1, 69, 10));
        offDeck.blockPortalShape = new BlockPortalShape(worldOpening, Direction.Axis.Z);
        offDeck.blockPortalShape.initPortalPosAxisShape(offDeck, Direction.AxisDirection.POSITIVE);
        host.overworld.addFreshEntity(offDeck);
        Vec3 offDeckOrigin = offDeck.getOriginPos();

        // Movement is along z only, with no turn, so only the z of the carried portal changes.
        SubLevelContainer.getContainer(host.overworld).physicsSystem().getPhysicsHandle(deck)
                .addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, 4.0), new Vector3d());
        for (int tick = 0; tick < 10; tick++) {
            host.server.tickServer(() -> true);
        }
        assertFalse(SubLevelMountedPortals.isMounted(offDeck));
        assertEquals(offDeckOrigin, offDeck.getOriginPos());
        // Ten ticks at 4 blocks/s is half a second, so 10.5 + 2 = 12.5.
        assertEquals(12.5, onDeck.getOriginPos().z, 1e-9);

        // A removed hull takes its portal with it, and the mount record does not outlive the
        // entity.
        SubLevelContainer.getContainer(host.overworld).removeSubLevel(deck, SubLevelRemovalReason.REMOVED);
        host.server.tickServer(() -> true);
        assertTrue(onDeck.isRemoved());
        assertFalse(SubLevelMountedPortals.isMounted(onDeck));
    }

    @Test
    void mountIsSavedAndLoadedWithThePortal() throws Exception {
        TestServer host = TestServer.start();
        ServerSubLevel deck = deck(host);
        // PortalMountPersistenceMixin stood on a nether portal, as every portal class inherits Portal's save/load.
        Class<?> mixed = AppliedMixin.onto(PortalMountPersistenceMixin.class, NetherPortalEntity.class, EntityType.class, Level.class);
        // The class with the mixin applied is built with NetherPortalEntity's (EntityType, Level)
        // constructor, so the same class serves the saved, the loaded and the client copies.
        BreakablePortalEntity portal = litOnDeck(host, deck, (BreakablePortalEntity) mixed
                .getConstructor(EntityType.class, Level.class).newInstance(NetherPortalEntity.ENTITY_TYPE, host.overworld));
        assertTrue(SubLevelMountedPortals.isMountedOn(portal, deck));
        Vec3 plotOrigin = deck.logicalPose().transformPositionInverse(portal.getOriginPos());

        CompoundTag saved = new CompoundTag();
        // The vanilla save and the mount handler write into one tag, and that tag later feeds both
        // the server load and the client load.
        AppliedMixin.call(portal, "addAdditionalSaveData", saved);
        AppliedMixin.call(portal, "mic$saveMountBinding", saved, null);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(host.server));
        // Once the server forgets the binding, a mount seen after loading can only come from the
        // tag.
        assertFalse(SubLevelMountedPortals.isMounted(portal));

        // Loaded back into a server level, the portal is mounted on its deck again; a client level's copy is not.
        BreakablePortalEntity loaded = (BreakablePortalEntity) mixed
                .getConstructor(EntityType.class, Level.class).newInstance(NetherPortalEntity.ENTITY_TYPE, host.overworld);
        AppliedMixin.call(loaded, "readAdditionalSaveData", saved);
        AppliedMixin.call(loaded, "mic$loadMountBinding", saved, null);
        // The mount is rebuilt from the tag onto the same deck, which still exists in the server's
        // container.
        assertTrue(SubLevelMountedPortals.isMountedOn(loaded, deck));
        // Back in the world after the restart, it is put on its frame as the deck moves on.
        portal.discard();
        // The original is discarded so only the loaded copy is in the level when the deck moves.
        host.overworld.addFreshEntity(loaded);
        SubLevelContainer.getContainer(host.overworld).physicsSystem().getPhysicsHandle(deck)
                .addLinearAndAngularVelocity(new Vector3d(2.0, 0.0, 0.0), new Vector3d());
        host.server.tickServer(() -> true);
        assertEquals(0.0, loaded.getOriginPos().distanceTo(deck.logicalPose().transformPosition(plotOrigin)), 1e-9);
        // At 2 blocks/s one tick is 0.1 block, so the origin goes from x 1.5 to 1.6.
        assertEquals(1.6, loaded.getOriginPos().x, 1e-9);
        Portal onClient = (Portal) mixed.getConstructor(EntityType.class, Level.class)
                .newInstance(NetherPortalEntity.ENTITY_TYPE, new ClientLevel(Level.OVERWORLD));
        AppliedMixin.call(onClient, "mic$loadMountBinding", saved, null);
        // The same tag read into a client-level copy leaves it unmounted.
        assertFalse(SubLevelMountedPortals.isMounted(onClient));
    }

    @Test
    void clientReplacesTheMountedPortalOnItsHullUntilUnbound() {
        TestServer.start();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Minecraft.getInstance().level = level;
        ClientSubLevelContainer container = new ClientSubLevelContainer(level, new Vector2i(100, 100), 8, 2);
        Pose3d pose = new Pose3d();
        // Plot points map to world as point − rotationPoint + position: the raw origin (6432.5,
        // 66, 6432.5) gives offset (0, 1.5, 0), which lands at (1.5, 66, 10.5).
        pose.rotationPoint().set(6432.5, 64.5, 6432.5);
        pose.position().set(1.5, 64.5, 10.5);
        ClientSubLevel hull = (ClientSubLevel) container.allocateSubLevel(UUID.randomUUID(), 0, 0, pose);
        Portal portal = Portal.ENTITY_TYPE.create(level);
        level.addFreshEntity(portal);
        Vector3d rawOrigin = new Vector3d(6432.5, 66.0, 6432.5);

        // The payload carries the portal and hull ids, the plot-space origin, axisW (1, 0, 0),
        // axisH (0, 1, 0) and an identity rotation.
        PacketDistributor.sendToAllPlayers(new MountedPortalBindingPayload(portal.getUUID(), hull.getUniqueId(),
                rawOrigin, new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Quaterniond()));
        // The origin is checked only after a client tick event, which is when the client re-places
        // bound portals.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(SubLevelMountedPortals.isMountedOn(portal, hull));
        assertEquals(new Vec3(1.5, 66.0, 10.5), portal.getOriginPos());

        // A new server pose a quarter turn about y: the portal goes along and turns with the hull.
        Pose3d turned = new Pose3d(pose);
        // The offset (0, 1.5, 0) lies on the y axis, so turning leaves it unchanged and the origin
        // moves with the position to (5.5, 66, 10.5).
        turned.position().set(5.5, 64.5, 10.5);
        // A +π/2 turn about y maps axisW (1, 0, 0) to (0, 0, −1), hence the z of −1 checked below.
        turned.orientation().rotateY(Math.PI / 2);
        hull.getInterpolator().receiveSnapshot(1, turned);
        // The snapshot is applied to the hull's pose by its tick, before the client tick event
        // reads the pose.
        hull.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(5.5, portal.getOriginPos().x, 1e-9);
        assertEquals(66.0, portal.getOriginPos().y, 1e-9);
        assertEquals(-1.0, portal.getAxisW().z, 1e-9);

        PacketDistributor.sendToAllPlayers(new MountedPortalUnbindPayload(portal.getUUID()));
        // The unbind takes effect as soon as the payload is handled, with no tick needed in
        // between.
        assertFalse(SubLevelMountedPortals.isMounted(portal));
        hull.getInterpolator().receiveSnapshot(2, pose);
        hull.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // With the hull back at its first pose, the unbound portal stays at x 5.5 instead of
        // following.
        assertEquals(5.5, portal.getOriginPos().x, 1e-9);
    }
}
