package dev.cynera.immersive_portals_sable.mount;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.portal.Mirror;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Keeps Immersive Portals portals that were built on a Sable sub-level attached to that sub-level:
 * the portal is carried with the vehicle as it moves and turns, and its destination-side twin is
 * re-aimed at the portal's current world-space position so entities can still cross back.
 *
 * <p>Two kinds of mount exist:
 * <ul>
 *   <li><b>Server bindings.</b> A portal bound on the server, re-aimed during the post-physics tick
 *       and sent to tracking players as a {@link MountedPortalBindingPayload}.</li>
 *   <li><b>Client flags.</b> Portal ids the client was told are mounted ({@link #setClientMounted}),
 *       optionally with their carrier sub-level.</li>
 * </ul>
 */
public final class SubLevelMountedPortals {
    private static final String NBT_KEY = "micimmptl:mounted_portal";

    /** The twin's destination must move this far (squared blocks) before the twin is re-synced. */
    private static final double REVERSE_RESYNC_THRESHOLD_SQ = 0.25;

    /** Consecutive ticks a bound portal may be missing before the binding is dropped (its chunk may just not be loaded). */
    private static final int MAX_MISS_TICKS = 200;

    private static final Map<UUID, Binding> BINDINGS = new ConcurrentHashMap<>();

    /**
     * Plot-side portals that left their plot on a sub-level this tick, keyed by portal UUID. Such a portal
     * may join the world with its frame already outside the plot, so this record is what lets
     * {@link #tryBindFresh} still find its sub-level and plot position. Server-only; cleared every
     * post-physics tick.
     */
    private static final Map<UUID, PlotEjection> PLOT_EJECTIONS = new HashMap<>();

    /** Server-side record of a same-tick plot ejection, consumed once by {@link #tryBindFresh}. */
    private record PlotEjection(UUID subLevelId, Vec3 plotOrigin) {}

    /** Portal ids the client treats as mounted on a sub-level. */
    private static final Set<UUID> CLIENT_MOUNTED = ConcurrentHashMap.newKeySet();

    private SubLevelMountedPortals() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SubLevelMountedPortals::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(SubLevelMountedPortals::onPostPhysicsTick);
        NeoForge.EVENT_BUS.addListener(SubLevelMountedPortals::onPlayerJoin);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            BINDINGS.clear();
            PLOT_EJECTIONS.clear();
            REVERSE_MOUNTED.clear();
            CARRIERS.clear();
        });
        ImmersivePortalsSablePatch.EVENTS.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] mounted portals enabled - portals built on sub-levels now follow the vehicle and teleport.");
    }

    /** Is this portal currently treated as a mounted (sub-level-relative) portal? */
    public static boolean isMounted(Portal portal) {
        UUID id = portal.getUUID();
        return BINDINGS.containsKey(id) || CLIENT_MOUNTED.contains(id) || REVERSE_MOUNTED.contains(id);
    }

    /** Whether the portal is recorded as carried by this sub-level. */
    public static boolean isMountedOn(Portal portal, SubLevel subLevel) {
        UUID carrier = CARRIERS.get(portal.getUUID());
        return carrier != null && carrier.equals(subLevel.getUniqueId());
    }

    /** Client-side mount flag without a known carrier - see {@link #CLIENT_MOUNTED}. */
    public static void setClientMounted(UUID portalId, boolean mounted) {
        setClientMounted(portalId, null, mounted);
    }

    /**
     * Client-side: records or clears a mounted portal, and its carrier sub-level when one is given.
     */
    public static void setClientMounted(UUID portalId, UUID subLevelId, boolean mounted) {
        if (mounted) {
            CLIENT_MOUNTED.add(portalId);
            if (subLevelId != null) {
                CARRIERS.put(portalId, subLevelId);
            }
        } else {
            CLIENT_MOUNTED.remove(portalId);
            CARRIERS.remove(portalId);
        }
    }

    public static void clearClientMounted() {
        CLIENT_MOUNTED.clear();
        CARRIERS.clear();
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof Portal portal) || portal instanceof Mirror) {
            return; // mirrors are never mounted
        }

        if (BINDINGS.containsKey(portal.getUUID())) {
            return; // already bound, don't duplicate
        }

        try {
            tryBindFresh(portal);
        } catch (Exception e) {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] failed to bind portal {} to a sub-level", portal.getUUID(), e);
        }
    }

    /**
     * Records that a plot-side portal was just moved off a sub-level's plot, together with its current
     * (plot-space) origin, so a join in the same tick can still bind it.
     */
    public static void notePlotEjection(SubLevel subLevel, Portal portal) {
        if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
            PLOT_EJECTIONS.put(portal.getUUID(), new PlotEjection(serverSubLevel.getUniqueId(), portal.getOriginPos()));
        }
    }

    /**
     * A portal has just joined the world with no binding. If its frame lies in a sub-level's plot, or it
     * was ejected from one this tick, bind it to that sub-level; otherwise leave it as a world-space portal.
     */
    private static void tryBindFresh(Portal portal) {
        Level level = portal.level();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!(SubLevelContainer.getContainer(serverLevel) instanceof ServerSubLevelContainer container)) {
            return; // no Sable here - nothing can hold the frame
        }

        PlotEjection ejection = PLOT_EJECTIONS.remove(portal.getUUID());
        BlockPos frameBlock = frameBlock(portal);

        ServerSubLevel subLevel;
        if (frameBlock != null) {
            // The frame is known, so the plot holding it decides the carrier.
            subLevel = plotOwner(container, frameBlock);
        } else if (ejection != null
                && container.getSubLevel(ejection.subLevelId) instanceof ServerSubLevel ejected
                && !ejected.isRemoved()) {
            // No frame to look at, so the ejection record is the only trace of where it started.
            subLevel = ejected;
        } else {
            return; // world-space portal
        }

        if (subLevel == null) {
            return; // frame is in ordinary world space
        }

        // Where the portal sits in plot space. An ejection knows exactly; otherwise derive it from the
        // live position through the sub-level's pose.
        Vec3 plotOrigin = ejection != null && ejection.subLevelId.equals(subLevel.getUniqueId())
                ? ejection.plotOrigin
                : subLevel.logicalPose().transformPositionInverse(portal.getOriginPos());

        Binding binding = Binding.capture(subLevel.getUniqueId(), level.dimension(), portal, plotOrigin);
        // The sub-level was found from the portal itself, so there is nothing left to verify.
        binding.frameVerified = true;
        BINDINGS.put(portal.getUUID(), binding);
        CARRIERS.put(portal.getUUID(), binding.subLevelId);
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] portal {} mounted on sub-level {} (plot origin {}, {}).",
                portal.getUUID(), subLevel.getUniqueId(), plotOrigin, frameBlock != null ? "frame block " + frameBlock : "ejected from the plot");
    }

    /** A block of the portal's shape (area, anchor or first frame block), or {@code null}. */
    private static BlockPos frameBlock(Portal portal) {
        if (!(portal instanceof BreakablePortalEntity breakable)) {
            return null;
        }

        BlockPortalShape shape = breakable.blockPortalShape;
        if (shape == null) {
            return null;
        }

        if (shape.area != null && !shape.area.isEmpty()) {
            return shape.area.iterator().next();
        }

        return shape.anchor != null ? shape.anchor : shape.firstFramePos;
    }

    /**
     * The live sub-level whose plot contains the chunk of {@code pos}, or {@code null} if there is none.
     */
    private static ServerSubLevel plotOwner(ServerSubLevelContainer container, BlockPos pos) {
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        if (plot == null || !(plot.getSubLevel() instanceof ServerSubLevel subLevel) || subLevel.isRemoved()) {
            return null;
        }
        return subLevel;
    }

    private static void onPostPhysicsTick(ForgeSablePostPhysicsTickEvent event) {
        // Ejections only matter for a join in the same tick; anything not consumed by now is discarded.
        PLOT_EJECTIONS.clear();

        if (BINDINGS.isEmpty()) {
            return;
        }

        ServerLevel level = event.getPhysicsSystem().getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        Iterator<Map.Entry<UUID, Binding>> it = BINDINGS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Binding> entry = it.next();
            Binding binding = entry.getValue();
            if (!binding.dimension.equals(level.dimension())) {
                continue;
            }

            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof Portal portal)) {
                if (++binding.missTicks > MAX_MISS_TICKS) {
                    // Portal missing for too long: drop the binding and its reverse-twin mark.
                    unmount(level, entry.getKey(), binding);
                    it.remove();
                }
                continue;
            }

            if (portal.isRemoved()) {
                unmount(level, portal.getUUID(), binding);
                it.remove();
                continue;
            }

            binding.missTicks = 0;
            try {
                if (!follow(level, container, portal, binding)) {
                    it.remove();
                }
            } catch (Exception e) {
                ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] mounted portal follow failed for {}", entry.getKey(), e);
            }
        }
    }

    /** Re-aim a bound portal at where its sub-level puts it now, and update its twin. False if the binding ended.
     *  <p>When the carrier is gone the portal is removed, and {@link #unmount} clears its twin's mark with it. */
    private static boolean follow(ServerLevel level, ServerSubLevelContainer container, Portal portal, Binding binding) {
        if (!binding.frameVerified) {
            // Checked once per binding: a frame held by another sub-level means the binding is wrong.
            binding.frameVerified = true;
            if (frameClaim(container, portal, binding) == FrameClaim.FOREIGN) {
                releaseMisbinding(level, portal, binding);
                return false;
            }
        }

        SubLevel subLevel = container.getSubLevel(binding.subLevelId);
        if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
            // The vehicle is gone. Take the portal down with it rather than leaving it hanging in world space.
            unmount(level, portal.getUUID(), binding);
            portal.remove(Entity.RemovalReason.KILLED);
            return false;
        }

        Quaterniond crossing = applyGeometry(portal, serverSubLevel.logicalPose(), binding.rawOrigin, binding.rawAxisW, binding.rawAxisH, binding.baseRotation);

        updateReverse(level.getServer(), portal, binding, portal.getOriginPos(), crossing);

        deliverToNewTrackers(level, serverSubLevel, portal, binding);
        return true;
    }

    private enum FrameClaim {
        /** The frame lies in the bound sub-level's plot, or the frame is unknown. */
        CONFIRMED,
        /** The frame lies outside any plot area, or in another sub-level's plot. */
        FOREIGN,
        /** The frame's plot currently has no live sub-level; nothing to decide. */
        CARRIER_GONE
    }

    /**
     * Whether the binding matches the sub-level that currently owns the portal's frame block.
     */
    private static FrameClaim frameClaim(ServerSubLevelContainer container, Portal portal, Binding binding) {
        BlockPos frame = frameBlock(portal);
        if (frame == null) {
            return FrameClaim.CONFIRMED; // shape not ready: nothing we can contradict
        }

        if (!container.inBounds(frame)) {
            return FrameClaim.FOREIGN;
        }

        ServerSubLevel claimant = plotOwner(container, frame);
        if (claimant == null) {
            return FrameClaim.CARRIER_GONE;
        }

        return claimant.getUniqueId().equals(binding.subLevelId) ? FrameClaim.CONFIRMED : FrameClaim.FOREIGN;
    }

    /**
     * The bound sub-level does not hold this portal's frame. The binding is dropped and the portal goes back
     * to being an ordinary world-space portal placed on its frame.
     */
    private static void releaseMisbinding(ServerLevel level, Portal portal, Binding binding) {
        unmount(level, portal.getUUID(), binding);

        ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                + " portal {} claimed sub-level {} but its frame is not on that vehicle - releasing the binding"
                + " and restoring the portal to its frame.", portal.getUUID(), binding.subLevelId);

        // Rebuild position, axes and shape from the frame, keeping the side the portal currently faces,
        // and drop the rotation applied while it was mounted.
        if (portal instanceof BreakablePortalEntity breakable) {
            BlockPortalShape shape = breakable.blockPortalShape;
            if (shape != null && shape.innerAreaBox != null && shape.axis != null) {
                Vec3 normal = portal.getNormal();
                double along = switch (shape.axis) {
                    case X -> normal.x;
                    case Y -> normal.y;
                    case Z -> normal.z;
                };
                Direction.AxisDirection direction = along < 0
                        ? Direction.AxisDirection.NEGATIVE
                        : Direction.AxisDirection.POSITIVE;

                shape.initPortalPosAxisShape(portal, direction);
                portal.setRotationTransformationD(null);
                portal.reloadAndSyncToClientNextTick();
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    //  Aiming a portal at its sub-level
    // -------------------------------------------------------------------------------------------

    /**
     * Places {@code portal} where the sub-level's pose puts its plot-space geometry. Returns the crossing
     * rotation ({@code baseRotation} combined with the inverse of the pose orientation) so a caller can
     * also re-aim the destination-side twin.
     */
    public static Quaterniond applyGeometry(Portal portal, Pose3dc pose, Vec3 rawOrigin, Vec3 rawAxisW, Vec3 rawAxisH, Quaterniond baseRotation) {
        Quaterniond crossing = new Quaterniond(baseRotation).mul(new Quaterniond(pose.orientation()).conjugate());

        portal.setOriginPos(pose.transformPosition(rawOrigin));
        portal.setOrientation(
                pose.transformNormal(rawAxisW).normalize(),
                pose.transformNormal(rawAxisH).normalize()
        );
        portal.setRotationTransformationD(toDQuaternion(crossing));
        return crossing;
    }

    // -------------------------------------------------------------------------------------------
    //  Reverse (dest-side) twin wiring
    // -------------------------------------------------------------------------------------------

    /** Portals marked as the destination-side twin of a mounted portal. */
    private static final Set<UUID> REVERSE_MOUNTED = ConcurrentHashMap.newKeySet();

    /** portalId -> carrier subLevelId, for every portal currently bound (plot-side on the server, reverse-twin on either side). */
    private static final Map<UUID, UUID> CARRIERS = new ConcurrentHashMap<>();

    private static void updateReverse(MinecraftServer server, Portal portal, Binding binding, Vec3 worldOrigin, Quaterniond crossing) {
        if (!(portal instanceof BreakablePortalEntity breakable) || breakable.isOneWay()) {
            return; // one-way portals have no reverse twin
        }

        ServerLevel destLevel = server.getLevel(portal.getDestDim());
        if (destLevel == null) {
            return;
        }

        Entity reverseEntity = destLevel.getEntity(breakable.reversePortalId);
        if (!(reverseEntity instanceof Portal reverse)) {
            return;
        }

        if (REVERSE_MOUNTED.add(reverse.getUUID())) {
            binding.reversePortalId = reverse.getUUID();
            CARRIERS.put(reverse.getUUID(), binding.subLevelId);
            // clients only learn of the mark through this packet
            PacketDistributor.sendToAllPlayers(new MountedPortalReverseMarkPayload(reverse.getUUID(), binding.subLevelId));
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] reverse portal {} marked mounted for sub-level {}.", reverse.getUUID(), binding.subLevelId);
        }

        reverse.setDestination(worldOrigin);
        reverse.setRotationTransformationD(toDQuaternion(new Quaterniond(crossing).conjugate()));

        // Only resync the twin to clients once its destination has moved noticeably.
        if (binding.lastReverseDest == null || binding.lastReverseDest.distanceToSqr(worldOrigin) > REVERSE_RESYNC_THRESHOLD_SQ) {
            reverse.reloadAndSyncToClientNextTick();
            binding.lastReverseDest = worldOrigin;
        }
    }

    /** Sends the current reverse-twin marks to a joining player. */
    private static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (REVERSE_MOUNTED.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        for (UUID reverseId : REVERSE_MOUNTED) {
            PacketDistributor.sendToPlayer(player, new MountedPortalReverseMarkPayload(reverseId, CARRIERS.getOrDefault(reverseId, new UUID(0, 0))));
        }
    }

    /** Sends the binding to players who started tracking the sub-level, and forgets those who stopped. */
    private static void deliverToNewTrackers(ServerLevel level, ServerSubLevel subLevel, Portal portal, Binding binding) {
        Collection<UUID> trackers = subLevel.getTrackingPlayers();
        for (UUID playerId : trackers) {
            if (binding.notifiedTrackers.add(playerId)) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player != null) {
                    PacketDistributor.sendToPlayer(player, binding.bindPayload(portal.getUUID()));
                }
            }
        }
        binding.notifiedTrackers.retainAll(trackers);
    }

    // -------------------------------------------------------------------------------------------
    //  Teardown
    // -------------------------------------------------------------------------------------------

    private static void unmount(ServerLevel level, UUID portalId, Binding binding) {
        if (binding.reversePortalId != null) {
            REVERSE_MOUNTED.remove(binding.reversePortalId);
            CARRIERS.remove(binding.reversePortalId);
            PacketDistributor.sendToAllPlayers(new MountedPortalUnbindPayload(binding.reversePortalId));
            binding.reversePortalId = null;
        }
        CARRIERS.remove(portalId);

        MountedPortalUnbindPayload payload = new MountedPortalUnbindPayload(portalId);
        for (UUID playerId : binding.notifiedTrackers) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    //  Persistence
    // -------------------------------------------------------------------------------------------

    /** Persist a binding onto a portal NBT compound; a no-op for an unbound portal. */
    public static void saveBinding(Portal portal, CompoundTag tag) {
        Binding binding = BINDINGS.get(portal.getUUID());
        if (binding == null) {
            return;
        }
        tag.put(NBT_KEY, binding.toNbt());
    }

    /** Re-register a persisted binding for a portal loaded from NBT on the server. */
    public static void loadBinding(Portal portal, CompoundTag tag) {
        if (!tag.contains(NBT_KEY)) {
            return;
        }

        Level level = portal.level();
        if (!(level instanceof ServerLevel)) {
            return;
        }

        Binding binding = Binding.fromNbt(tag.getCompound(NBT_KEY), level.dimension());
        if (binding == null) {
            return;
        }
        BINDINGS.put(portal.getUUID(), binding);
        CARRIERS.put(portal.getUUID(), binding.subLevelId);
    }

    // -------------------------------------------------------------------------------------------
    //  Internals
    // -------------------------------------------------------------------------------------------

    private static final class Binding {
        final UUID subLevelId;
        final ResourceKey<Level> dimension;

        final Vec3 rawOrigin;
        final Vec3 rawAxisW;
        final Vec3 rawAxisH;

        /**
         * The portal's rotation transformation when it was bound; combined with the inverse of the
         * sub-level's orientation every tick.
         */
        final Quaterniond baseRotation;

        final Set<UUID> notifiedTrackers = new HashSet<>();

        /** Last world-space dest written to the reverse twin; throttles reloadAndSyncToClientNextTick. */
        Vec3 lastReverseDest;
        /** The reverse twin we marked mounted, so unmount can clear + notify in one step. */
        UUID reversePortalId;

        int missTicks;

        /**
         * Whether the frame has been checked against the bound sub-level. Bindings loaded from NBT start
         * unverified and are checked on their first {@link SubLevelMountedPortals#follow}.
         */
        boolean frameVerified;

        private Binding(UUID subLevelId, ResourceKey<Level> dimension, Vec3 rawOrigin, Vec3 rawAxisW, Vec3 rawAxisH, Quaterniond baseRotation) {
            this.subLevelId = subLevelId;
            this.dimension = dimension;
            this.rawOrigin = rawOrigin;
            this.rawAxisW = rawAxisW;
            this.rawAxisH = rawAxisH;
            this.baseRotation = baseRotation;
        }

        /**
         * A fresh binding: axes and rotation are taken from the portal as it is right now.
         *
         * @param rawOrigin the portal's origin in sub-level plot space
         */
        static Binding capture(UUID subLevelId, ResourceKey<Level> dimension, Portal portal, Vec3 rawOrigin) {
            return new Binding(
                    subLevelId,
                    dimension,
                    rawOrigin,
                    portal.getAxisW(),
                    portal.getAxisH(),
                    fromDQuaternion(portal.getRotationD())
            );
        }

        MountedPortalBindingPayload bindPayload(UUID portalId) {
            return new MountedPortalBindingPayload(
                    portalId,
                    subLevelId,
                    new Vector3d(rawOrigin.x, rawOrigin.y, rawOrigin.z),
                    new Vector3d(rawAxisW.x, rawAxisW.y, rawAxisW.z),
                    new Vector3d(rawAxisH.x, rawAxisH.y, rawAxisH.z),
                    new Quaterniond(baseRotation)
            );
        }

        CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("subLevel", subLevelId);
            putVec3(tag, "origin", rawOrigin);
            putVec3(tag, "axisW", rawAxisW);
            putVec3(tag, "axisH", rawAxisH);
            tag.putDouble("rotX", baseRotation.x);
            tag.putDouble("rotY", baseRotation.y);
            tag.putDouble("rotZ", baseRotation.z);
            tag.putDouble("rotW", baseRotation.w);
            return tag;
        }

        static Binding fromNbt(CompoundTag tag, ResourceKey<Level> dimension) {
            if (!tag.hasUUID("subLevel")) {
                return null;
            }
            return new Binding(
                    tag.getUUID("subLevel"),
                    dimension,
                    getVec3(tag, "origin"),
                    getVec3(tag, "axisW"),
                    getVec3(tag, "axisH"),
                    new Quaterniond(tag.getDouble("rotX"), tag.getDouble("rotY"), tag.getDouble("rotZ"), tag.getDouble("rotW"))
            );
        }

        private static void putVec3(CompoundTag tag, String key, Vec3 v) {
            tag.putDouble(key + "X", v.x);
            tag.putDouble(key + "Y", v.y);
            tag.putDouble(key + "Z", v.z);
        }

        private static Vec3 getVec3(CompoundTag tag, String key) {
            return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
        }
    }

    static DQuaternion toDQuaternion(Quaterniond q) {
        return new DQuaternion(q.x, q.y, q.z, q.w);
    }

    static Quaterniond fromDQuaternion(DQuaternion q) {
        return new Quaterniond(q.getX(), q.getY(), q.getZ(), q.getW());
    }
}
