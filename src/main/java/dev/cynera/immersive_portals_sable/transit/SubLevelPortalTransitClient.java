package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.mixin.ClientSubLevelAccessor;
import dev.cynera.immersive_portals_sable.mixin.SubLevelContainerUuidAccessor;
import dev.cynera.immersive_portals_sable.mixin.VanillaChunkedSubLevelRenderDataAccessor;
import dev.cynera.immersive_portals_sable.render.PlotChunkArrival;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddle;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleDiagnostics;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.teleportation.ClientTeleportationManager;

public final class SubLevelPortalTransitClient {

    /** Pending teleport transforms are purged this long after they were received. */
    private static final long PENDING_TRANSFORM_EXPIRY_NANOS = 10_000_000_000L;

    /**
     * How long a parked departing copy may wait for its destination-dimension replacement before
     * it is dropped.
     */
    private static final long GHOST_EXPIRY_NANOS = 5_000_000_000L;

    /**
     * Window after parking during which one stop-tracking for a ghost is spared
     * (see {@link #handleStopTracking}).
     */
    private static final long GHOST_STOP_CONSUME_WINDOW_NANOS = 500_000_000L;

    /**
     * Departing sub-levels parked as <em>lingering ghosts</em> after a cross-dimension transit,
     * keyed by UUID. A ghost stays until its replacement arrives ({@link #evictGhost}, a mesh
     * handover) or until {@link #tickGhosts} expires it.
     */
    private static final Map<UUID, Ghost> GHOSTS = new java.util.concurrent.ConcurrentHashMap<>();

    /** True when the departed copy is parked as a lingering ghost. */
    public static boolean isParkedGhost(UUID subLevelId) {
        return GHOSTS.containsKey(subLevelId);
    }

    private static final class Ghost {
        final long registeredNanos;
        /** Whether one stop-tracking has already been spared (see {@link #handleStopTracking}). */
        boolean stopConsumed;

        Ghost(long registeredNanos) {
            this.registeredNanos = registeredNanos;
        }
    }

    /**
     * Pending per-interpolator transform queue, applied to every interpolated pose for ticks
     * before the transform's teleport tick. Weak-keyed so entries vanish with their interpolator.
     */
    private static final Map<SubLevelSnapshotInterpolator, List<PendingTransform>> PENDING =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SubLevelPortalTransitClient() {
    }

    /** Handles a sub-level portal teleport event. */
    public static void handle(SubLevelPortalTeleportPayload payload) {
        SubLevelClientDimensions.record(payload.subLevelId(), payload.toDim());

        boolean crossDimension = !payload.fromDim().equals(payload.toDim());

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        ClientSubLevelContainer container = null;
        ClientSubLevel clientSub = null;
        // Used only when no live copy sits in the payload's source dimension.
        ClientSubLevelContainer fallbackContainer = null;
        ClientSubLevel fallbackSub = null;
        for (Level loaded : SubLevelClientDimensions.loadedLevelsAround(level)) {
            if (!(SubLevelContainer.getContainer(loaded) instanceof ClientSubLevelContainer clientContainer)) continue;
            if (!(clientContainer.getSubLevel(payload.subLevelId()) instanceof ClientSubLevel copy) || copy.isRemoved()) continue;
            if (loaded.dimension().equals(payload.fromDim())) {
                container = clientContainer;
                clientSub = copy;
                break;
            }
            if (fallbackSub == null) {
                fallbackContainer = clientContainer;
                fallbackSub = copy;
            }
        }
        if (clientSub == null) {
            container = fallbackContainer;
            clientSub = fallbackSub;
        }
        if (container == null || clientSub == null) return; // no copy in any loaded level

        // A cross-dimension transit transforms every buffered snapshot; a same-dimension one only
        // the snapshots before the teleport tick.
        int transformBefore = crossDimension ? Integer.MAX_VALUE : payload.teleportTick();
        PendingTransform transform = new PendingTransform(payload, transformBefore, System.nanoTime());

        SubLevelSnapshotInterpolator interpolator = clientSub.getInterpolator();
        synchronized (interpolator.buffer) {
            for (SubLevelSnapshotInterpolator.Snapshot snapshot : interpolator.buffer) {
                if (snapshot.gameTick() < transformBefore) {
                    transform.transformPose((Pose3d) snapshot.pose());
                }
            }
        }

        // Append before purging so the transform of this event is never culled with the rest.
        List<PendingTransform> pendingList = PENDING.computeIfAbsent(interpolator, i -> Collections.synchronizedList(new ArrayList<>(2)));
        pendingList.add(transform);
        purgeExpired();

        // Correct the poses already derived from snapshots that are now transformed.
        ClientSableInterpolationState state = container.getInterpolation();
        if (state.mostRecentInterpolationTick < transformBefore) {
            transform.transformPose(clientSub.logicalPose());
            transform.transformPose((Pose3d) interpolator.getInterpolatedPose());
        }
        if (state.lastInterpolationTick < transformBefore) {
            transform.transformPose((Pose3d) clientSub.lastPose());
        }
        // -1 marks the cached render pose as unset so the corrected pose is published.
        ((ClientSubLevelAccessor) clientSub).mic$setLastRenderPosePartialTick(-1.0F);
        clientSub.forceUpdateBounds();

        if (crossDimension) {
            // Park the departing copy as a lingering ghost until its destination-dimension
            // replacement arrives.
            MESH_HANDOVERS.remove(payload.subLevelId());
            GHOSTS.put(payload.subLevelId(), new Ghost(System.nanoTime()));
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: client parked departing copy of {} as a lingering ghost in {} space (awaiting the {} copy's sync).",
                payload.subLevelId(), payload.toDim().location(), payload.toDim().location());
            return;
        }

        // Same-dimension one-way transit: carry the riders tracking this sub-level along with it.
        SableCompanion sable = SableCompanion.INSTANCE;
        int carried = 0;
        int leftOnChain = 0;
        boolean carriedSelf = false;
        // On a two-way transit riders cross individually and are not carried here.
        if (!payload.biWay()) {
            AABB landedDeck = landedDeckOf(clientSub);
            for (Entity entity : level.entitiesForRendering()) {
                if (sable.getContaining(entity) != null) continue; // standing on a sub-level structurally
                if (sable.getTrackingOrVehicleSubLevel(entity) != clientSub) continue;
                if (transform.hasAlreadyCrossed(entity)) continue;
                // Only carry riders whose transformed position lands on the landed deck.
                if (landedDeck != null) {
                    if (!landedDeck.contains(transform.transformVec(entity.position()))) {
                        leftOnChain++;
                        continue;
                    }
                }
                transform.transformEntity(entity);
                carried++;
                if (entity == mc.player) carriedSelf = true;
            }
        }
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: client handled teleport ({}); {} rider(s) carried, {} left on chain images, local player carried: {}.",
            payload.biWay() ? "two-way: riders cross individually" : "one-way", carried, leftOnChain, carriedSelf);
    }

    /**
     * World-space bounds of the sub-level's plot at its logical pose, inflated by four blocks;
     * null when the plot has no bounding box or no volume.
     */
    private static AABB landedDeckOf(ClientSubLevel subLevel) {
        BoundingBox3ic deckBoundingBox = subLevel.getPlot().getBoundingBox();
        if (deckBoundingBox == null || deckBoundingBox.volume() <= 0) return null;
        Pose3dc pose = subLevel.logicalPose();
        double[] xs = {deckBoundingBox.minX(), deckBoundingBox.maxX() + 1.0};
        double[] ys = {deckBoundingBox.minY(), deckBoundingBox.maxY() + 1.0};
        double[] zs = {deckBoundingBox.minZ(), deckBoundingBox.maxZ() + 1.0};
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double x : xs) for (double y : ys) for (double z : zs) {
            Vector3d world = pose.transformPosition(new Vector3d(x, y, z));
            minX = Math.min(minX, world.x); minY = Math.min(minY, world.y); minZ = Math.min(minZ, world.z);
            maxX = Math.max(maxX, world.x); maxY = Math.max(maxY, world.y); maxZ = Math.max(maxZ, world.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(4.0);
    }

    /**
     * The server stopped tracking a sub-level for this client. A freshly parked ghost is spared
     * once; a stranded copy may be kept as a lame duck; otherwise every copy is removed.
     */
    public static void handleStopTracking(SubLevelStopTrackingPayload payload) {
        // Copies under a mesh handover retire when the handover finishes.
        if (MESH_HANDOVERS.containsKey(payload.subLevelId())) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Ghost ghost = GHOSTS.get(payload.subLevelId());
        if (ghost != null && level != null) {
            long age = System.nanoTime() - ghost.registeredNanos;
            if (!ghost.stopConsumed && age <= GHOST_STOP_CONSUME_WINDOW_NANOS) {
                // One spare per ghost, right after parking.
                ghost.stopConsumed = true;
                ImmersivePortalsSablePatch.LOGGER.debug("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] stop-tracking for {}: spared (lingering ghost awaiting its replacement sync).",
                    payload.subLevelId());
                return;
            }
            GHOSTS.remove(payload.subLevelId());
        }
        if (level != null && adoptLameDuck(level, payload.subLevelId())) {
            return;
        }
        int removed = removeCopyFromAllLevels(payload.subLevelId());
        if (removed == 0) {
            ImmersivePortalsSablePatch.LOGGER.debug("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] stop-tracking for {}: no client copy in any loaded level (already gone).",
                payload.subLevelId());
        }
    }

    /** The pose a parked ghost is currently rendered at, or null when there is no ghost copy. */
    public static Pose3d peekGhostDisplayedPose(UUID subLevelId) {
        ClientSubLevel anyCopy = findGhostCopy(subLevelId, null);
        return anyCopy == null ? null : new Pose3d(anyCopy.renderPose(1.0f));
    }

    /**
     * The ghost copy's speed in blocks per tick, from its two newest buffered snapshots.
     * 0.0 when unknown or when the displacement is too large to be ordinary motion.
     */
    public static double peekGhostSpeedPerTick(UUID subLevelId) {
        ClientSubLevel anyCopy = findGhostCopy(subLevelId, null);
        if (anyCopy == null) return 0.0;
        SubLevelSnapshotInterpolator interpolator = anyCopy.getInterpolator();
        SubLevelSnapshotInterpolator.Snapshot previous = null;
        SubLevelSnapshotInterpolator.Snapshot newest = null;
        synchronized (interpolator.buffer) {
            for (SubLevelSnapshotInterpolator.Snapshot snapshot : interpolator.buffer) {
                if (newest == null || snapshot.gameTick() > newest.gameTick()) {
                    previous = newest;
                    newest = snapshot;
                } else if (previous == null || snapshot.gameTick() > previous.gameTick()) {
                    previous = snapshot;
                }
            }
        }
        if (newest == null || previous == null) return 0.0;
        int tickGap = Math.max(1, newest.gameTick() - previous.gameTick());
        Vector3dc from = previous.pose().position();
        Vector3dc to = newest.pose().position();
        double blocksPerTick = Math.sqrt(from.distanceSquared(to)) / tickGap;
        // More than 20 blocks per tick is read as a teleport, not motion.
        return blocksPerTick > 20.0 ? 0.0 : blocksPerTick;
    }

    /** A live copy of a parked ghost in any loaded level, other than {@code except}. */
    private static ClientSubLevel findGhostCopy(UUID subLevelId, ClientSubLevel except) {
        if (!GHOSTS.containsKey(subLevelId)) return null;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel own = minecraft.level;
        List<ClientLevel> levels = new ArrayList<>(2);
        if (own != null) levels.add(own);
        for (net.minecraft.resources.ResourceKey<Level> dim : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
            if (own != null && dim == own.dimension()) continue;
            ClientLevel dimensionLevel = ClientWorldLoader.getWorld(dim);
            if (dimensionLevel != null) levels.add(dimensionLevel);
        }
        for (ClientLevel dimensionLevel : levels) {
            if (!(SubLevelContainer.getContainer(dimensionLevel) instanceof ClientSubLevelContainer container)) continue;
            if (container.getSubLevel(subLevelId) instanceof ClientSubLevel copy && !copy.isRemoved() && copy != except) return copy;
        }
        return null;
    }

    /** Retires a lingering ghost once its replacement has arrived, removing its copies. */
    public static void evictGhost(UUID subLevelId) {
        MESH_HANDOVERS.remove(subLevelId);
        if (GHOSTS.remove(subLevelId) == null) return;
        int removed = removeCopyFromAllLevels(subLevelId);
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: replacement sync arrived for {} - lingering ghost retired ({} cop{} removed).",
            subLevelId, removed, removed == 1 ? "y" : "ies");
    }

    /**
     * Mesh handovers: while a replacement copy compiles its sections, the ghost stays visible;
     * the swap happens once the replacement is compiled and its content complete, or at the
     * deadline.
     */
    private static final Map<UUID, MeshHandover> MESH_HANDOVERS = new HashMap<>();

    /** After this long the swap proceeds with whatever has compiled. */
    private static final long MESH_HANDOVER_DEADLINE_NANOS = 3_000_000_000L;

    /** How long an intent may wait for its replacement before the ghost is evicted. */
    private static final long MESH_HANDOVER_INTENT_GRACE_NANOS = 500_000_000L;

    /** Per-tick time budget for compiling replacement sections. */
    private static final long MESH_HANDOVER_BUDGET_NANOS = 4_000_000L;

    private static final class MeshHandover {
        final long startedNanos;
        ClientSubLevel replacement;
        int compiledSections;
        int ticksSpent;

        MeshHandover(long startedNanos) {
            this.startedNanos = startedNanos;
        }
    }

    /** Marks that a replacement for this sub-level is expected and should take part in a mesh handover. */
    public static void markMeshHandoverIntent(UUID subLevelId) {
        MESH_HANDOVERS.put(subLevelId, new MeshHandover(System.nanoTime()));
    }

    /** Pairs an arrived replacement copy with its pending handover, if there is one. */
    public static void beginMeshHandover(UUID subLevelId, ClientSubLevel replacement) {
        MeshHandover handover = MESH_HANDOVERS.get(subLevelId);
        if (handover != null) {
            handover.replacement = replacement;
        }
        dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight.requestImmediateRefresh();
    }

    /** True while this copy is the replacement of a handover that has not finished yet. */
    public static boolean isMeshHandoverPending(ClientSubLevel subLevel) {
        if (MESH_HANDOVERS.isEmpty() || subLevel == null) return false;
        MeshHandover handover = MESH_HANDOVERS.get(subLevel.getUniqueId());
        return handover != null && handover.replacement == subLevel;
    }

    /** True while this uuid has a mesh handover armed. */
    public static boolean hasPendingMeshHandover(UUID subLevelId) {
        return MESH_HANDOVERS.containsKey(subLevelId);
    }

    /** Per-tick pump: compiles a time-boxed batch for each waiting handover, finishes
     *  the complete ones, and expires strays. */
    private static void tickMeshHandovers(ClientLevel level) {
        if (MESH_HANDOVERS.isEmpty()) return;
        Iterator<Map.Entry<UUID, MeshHandover>> iterator = MESH_HANDOVERS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, MeshHandover> entry = iterator.next();
            UUID subLevelId = entry.getKey();
            MeshHandover handover = entry.getValue();
            long ageNanos = System.nanoTime() - handover.startedNanos;
            ClientSubLevel replacement = handover.replacement;
            if (replacement == null) {
                // No replacement yet; give up after the grace window.
                if (ageNanos > MESH_HANDOVER_INTENT_GRACE_NANOS) {
                    iterator.remove();
                    evictGhost(subLevelId);
                }
                continue;
            }
            if (replacement.isRemoved() || !GHOSTS.containsKey(subLevelId)) {
                // Replacement gone or the ghost already retired: stop waiting.
                iterator.remove();
                evictGhost(subLevelId);
                continue;
            }
            handover.ticksSpent++;
            if (ageNanos > MESH_HANDOVER_DEADLINE_NANOS) {
                ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: mesh handover for {} hit its deadline with sections still pending - swapping anyway ({} compiled under budget).",
                    subLevelId, handover.compiledSections);
                iterator.remove();
                finishMeshHandover(subLevelId, replacement);
                continue;
            }
            try {
                mirrorGhostPose(subLevelId, replacement);
                if (handover.compiledSections == 0) {
                    SubLevelForeignSkyLight.refreshNowIfRequested();
                }
                if (compileReplacementUnderBudget(handover, replacement)
                        && replacementContentComplete(subLevelId, replacement)) {
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: mesh handover for {} complete - {} section(s) compiled over {} tick(s); stand-in ghost retired.",
                        subLevelId, handover.compiledSections, handover.ticksSpent);
                    iterator.remove();
                    finishMeshHandover(subLevelId, replacement);
                }
            } catch (Throwable t) {
                ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: mesh handover for {} failed mid-compile - swapping immediately.", subLevelId, t);
                iterator.remove();
                try {
                    finishMeshHandover(subLevelId, replacement);
                } catch (Throwable swallowed) {
                    GHOSTS.remove(subLevelId);
                }
            }
        }
    }

    /**
     * Whether the replacement has at least as many non-empty plot chunks as the ghost copy.
     * True when there is no ghost copy or the count fails.
     */
    private static boolean replacementContentComplete(UUID subLevelId, ClientSubLevel replacement) {
        try {
            ClientSubLevel ghost = findGhostCopy(subLevelId, replacement);
            if (ghost == null) return true; // no stand-in left to compare against
            return nonEmptyPlotChunks(replacement) >= nonEmptyPlotChunks(ghost);
        } catch (Throwable t) {
            return true;
        }
    }

    private static int nonEmptyPlotChunks(ClientSubLevel subLevel) {
        ClientLevelPlot plot = subLevel.getPlot();
        ChunkPos min = plot.getChunkMin();
        ChunkPos max = plot.getChunkMax();
        int filled = 0;
        for (int cx = min.x; cx <= max.x; cx++) {
            for (int cz = min.z; cz <= max.z; cz++) {
                LevelChunk chunk = plot.getChunk(new ChunkPos(cx, cz));
                if (chunk != null && chunk.getHighestFilledSectionIndex() >= 0) filled++;
            }
        }
        return filled;
    }

    /** Retires the stand-in ghost: removes every copy outside the replacement's container and
     *  any duplicates inside it. */
    private static void finishMeshHandover(UUID subLevelId, ClientSubLevel replacement) {
        GHOSTS.remove(subLevelId);
        SubLevelForeignSkyLight.forgetBake(subLevelId);
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel own = minecraft.level;
        int removed = 0;
        ClientSubLevelContainer ownerContainer = replacement.getLevel() != null
            && SubLevelContainer.getContainer(replacement.getLevel()) instanceof ClientSubLevelContainer owner ? owner : null;
        if (own != null && SubLevelContainer.getContainer(own) != ownerContainer) removed += removeCopyFrom(own, subLevelId);
        for (net.minecraft.resources.ResourceKey<Level> dim : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
            if (own != null && dim == own.dimension()) continue;
            ClientLevel other = ClientWorldLoader.getWorld(dim);
            if (other != null && SubLevelContainer.getContainer(other) != ownerContainer) removed += removeCopyFrom(other, subLevelId);
        }
        removed += retireDuplicatesInOwnContainer(replacement);
        if (removed == 0) {
            ImmersivePortalsSablePatch.LOGGER.debug("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: mesh handover for {} found no stand-in copy left to retire.", subLevelId);
        }
    }

    /** Copies the replacement's last and logical poses onto the ghost so the swap does not jump. */
    private static void mirrorGhostPose(UUID subLevelId, ClientSubLevel replacement) {
        ClientSubLevel ghost = findGhostCopy(subLevelId, replacement);
        if (ghost == null) return;
        Pose3d ghostLast = (Pose3d) ghost.lastPose();
        Pose3d ghostLogical = ghost.logicalPose();
        ghostLast.position().set(replacement.lastPose().position());
        ghostLast.orientation().set(replacement.lastPose().orientation());
        ghostLast.scale().set(replacement.lastPose().scale());
        ghostLogical.position().set(replacement.logicalPose().position());
        ghostLogical.orientation().set(replacement.logicalPose().orientation());
        ghostLogical.scale().set(replacement.logicalPose().scale());
        ((ClientSubLevelAccessor) ghost).mic$setLastRenderPosePartialTick(-1.0F);
        ghost.forceUpdateBounds();
    }

    /**
     * Compiles the replacement's uncompiled or dirty sections within the per-tick budget.
     * Returns true once every section is compiled and clean.
     */
    private static boolean compileReplacementUnderBudget(MeshHandover handover, ClientSubLevel replacement) {
        if (!(replacement.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) return false;
        SectionRenderDispatcher dispatcher = ((VanillaChunkedSubLevelRenderDataAccessor) chunked)
            .mic$getSectionRenderDispatcher();
        RenderRegionCache regionCache = null;
        long start = System.nanoTime();
        for (SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
            if (section.compiled.get() != SectionRenderDispatcher.CompiledSection.UNCOMPILED && !section.isDirty()) continue;
            if (System.nanoTime() - start > MESH_HANDOVER_BUDGET_NANOS) break;
            if (regionCache == null) regionCache = new RenderRegionCache();
            dispatcher.rebuildSectionSync(section, regionCache);
            section.setNotDirty();
            handover.compiledSections++;
        }
        if (regionCache != null) {
            dispatcher.uploadAllPendingUploads();
        }
        for (SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
            if (section.compiled.get() == SectionRenderDispatcher.CompiledSection.UNCOMPILED || section.isDirty()) {
                return false;
            }
        }
        return true;
    }

    /** Seam glides: position and rotation offsets that fade out over a number of ticks. */
    private static final Map<SubLevelSnapshotInterpolator, SeamGlide> GLIDES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final long GLIDE_EXPIRY_NANOS = 10_000_000_000L;

    private static final class SeamGlide {
        final Vector3d positionOffset;
        final Quaterniond rotationOffset;
        final int startTick;
        final int durationTicks;
        final long createdNanos;

        SeamGlide(Vector3d positionOffset, Quaterniond rotationOffset, int startTick, int durationTicks) {
            this.positionOffset = positionOffset;
            this.rotationOffset = rotationOffset;
            this.startTick = startTick;
            this.durationTicks = durationTicks;
            this.createdNanos = System.nanoTime();
        }

    }

    /** Registers a seam glide for this interpolator (duration at least one tick). */
    public static void registerSeamGlide(SubLevelSnapshotInterpolator interpolator,
                                         Vector3d positionOffset, Quaterniond rotationOffset,
                                         int startTick, int durationTicks) {
        GLIDES.put(interpolator, new SeamGlide(positionOffset, rotationOffset, startTick, Math.max(1, durationTicks)));
    }

    /** Applies any live seam glide at {@code gameTick} to {@code pose}. */
    private static void applySeamGlide(SubLevelSnapshotInterpolator interpolator, int gameTick, Pose3d pose) {
        SeamGlide glide = GLIDES.get(interpolator);
        if (glide == null) return;
        double progress = (gameTick - (glide.startTick - 1)) / (double) glide.durationTicks;
        if (progress >= 1.0) {
            GLIDES.remove(interpolator);
            return;
        }
        // Smoothstep-eased offset that fades to zero as progress reaches 1.
        double remaining = Math.min(1.0, Math.max(0.0, 1.0 - progress));
        double eased = remaining * remaining * (3.0 - 2.0 * remaining);
        pose.position().add(glide.positionOffset.x * eased, glide.positionOffset.y * eased, glide.positionOffset.z * eased);
        Quaterniond partialTurn = new Quaterniond().slerp(glide.rotationOffset, eased);
        partialTurn.mul(pose.orientation(), pose.orientation()).normalize();
    }

    /** uuid to nanoTime deadline: copies stranded outside the current level, kept until their
     *  replacement finalizes or the deadline passes. */
    private static final Map<UUID, Long> LAME_DUCKS = new HashMap<>();
    private static final long LAME_DUCK_EXPIRY_NANOS = 3_000_000_000L;

    /**
     * When the current level holds no live copy but another loaded level does, keeps that copy
     * as a lame duck instead of removing it. Returns whether one was kept.
     */
    private static boolean adoptLameDuck(ClientLevel current, UUID uuid) {
        if ((SubLevelContainer.getContainer(current) instanceof ClientSubLevelContainer own)
                && own.getSubLevel(uuid) instanceof SubLevel copy && !copy.isRemoved()) {
            return false;
        }
        boolean[] stranded = {false};
        forEachOtherLoadedContainer(current, container -> {
            SubLevel copy = container.getSubLevel(uuid);
            if (copy != null && !copy.isRemoved()) stranded[0] = true;
        });
        if (!stranded[0]) return false;
        LAME_DUCKS.put(uuid, System.nanoTime() + LAME_DUCK_EXPIRY_NANOS);
        ImmersivePortalsSablePatch.LOGGER.debug("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] stop-tracking for {}: copy stranded outside the current level - kept as a lame duck pending the replacement sync.",
            uuid);
        return true;
    }

    /**
     * A copy in the current level finalized: if its uuid is held as a lame duck, retire the
     * stranded copies elsewhere and any duplicates in its own container.
     */
    public static void onReplacementFinalized(ClientSubLevel subLevel) {
        if (LAME_DUCKS.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel own = minecraft.level;
        if (own == null || subLevel.getLevel() != own) return;
        UUID uuid = subLevel.getUniqueId();
        if (LAME_DUCKS.remove(uuid) != null) {
            int removed = purgeCopiesElsewhere(own, uuid) + retireDuplicatesInOwnContainer(subLevel);
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: replacement for {} finalized - {} stranded cop{} retired seamlessly.",
                uuid, removed, removed == 1 ? "y" : "ies");
        }
    }

    /** Drops lame ducks whose deadline passed without a finalized replacement. */
    private static void tickLameDucks(ClientLevel current, long nowNanos) {
        if (LAME_DUCKS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Long>> iterator = LAME_DUCKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            if (nowNanos < entry.getValue()) continue;
            UUID subLevelId = entry.getKey();
            iterator.remove();
            int removed = purgeCopiesElsewhere(current, subLevelId);
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] lame duck of {} expired without a finalized replacement - {} stranded cop{} dropped.",
                subLevelId, removed, removed == 1 ? "y" : "ies");
        }
    }

    /** Removes other live copies with the replacement's uuid from its own container and
     *  re-points the container's uuid index at the replacement. */
    private static int retireDuplicatesInOwnContainer(ClientSubLevel replacement) {
        if (!(replacement.getLevel() instanceof ClientLevel level)
                || !(SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container)) return 0;
        int removed = 0;
        for (SubLevel copy : List.copyOf(container.getAllSubLevels())) {
            if (copy != replacement && !copy.isRemoved() && copy.getUniqueId().equals(replacement.getUniqueId())) {
                dropPlotChunks(level, copy);
                container.removeSubLevel(copy, SubLevelRemovalReason.UNLOADED);
                removed++;
            }
        }
        if (removed > 0) {
            ((SubLevelContainerUuidAccessor) container).mic$getSubLevelsByUUID()
                .put(replacement.getUniqueId(), replacement);
        }
        return removed;
    }

    /** Removes the copy from every loaded level other than {@code keep}. */
    private static int purgeCopiesElsewhere(ClientLevel keep, UUID subLevelId) {
        int removed = 0;
        for (net.minecraft.resources.ResourceKey<Level> dim : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
            if (dim == keep.dimension()) continue;
            ClientLevel other = ClientWorldLoader.getWorld(dim);
            if (other != null) removed += removeCopyFrom(other, subLevelId);
        }
        return removed;
    }

    /** Enables the periodic foreign mesh log when the environment variable is set. */
    private static final boolean RENDER_PROBE = System.getenv("CYNERA_STRADDLE_PROBE") != null;
    private static SubLevel bridgedTrackingSub;

    /** Every 100 game ticks, logs the section compile state of copies recorded in another dimension. */
    private static void probeForeignMeshes(ClientLevel level) {
        if (!RENDER_PROBE || level.getGameTime() % 100L != 0L) return;
        if (!(SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container)) return;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.isRemoved() || !(subLevel instanceof ClientSubLevel clientSubLevel)) continue;
            ResourceKey<Level> record = SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId());
            if (record == null || record == level.dimension()
                    || !(clientSubLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) continue;
            int compiled = 0;
            int withGeometry = 0;
            ObjectList<SectionRenderDispatcher.RenderSection> sections = chunked.allRenderSections();
            for (SectionRenderDispatcher.RenderSection section : sections) {
                SectionRenderDispatcher.CompiledSection state = section.compiled.get();
                if (state != SectionRenderDispatcher.CompiledSection.UNCOMPILED) {
                    compiled++;
                    if (!state.hasNoRenderableLayers()) withGeometry++;
                }
            }
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] foreign-hull mesh probe: {} ({}) sections total {} / compiled {} / with geometry {}.",
                subLevel.getUniqueId(), record.location(), sections.size(), compiled, withGeometry);
        }
    }

    /** Ticks the interpolation and live sub-levels of every other loaded level's container. */
    private static void tickHousedContainers(ClientLevel current) {
        forEachOtherLoadedContainer(current, container -> {
            List<ClientSubLevel> housed = new ArrayList<>();
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (!subLevel.isRemoved() && subLevel instanceof ClientSubLevel clientSubLevel) {
                    housed.add(clientSubLevel);
                }
            }
            if (housed.isEmpty()) return;
            container.getInterpolation().tick();
            for (ClientSubLevel subLevel : housed) {
                subLevel.tick();
            }
        });
    }

    private static long bridgedTrackingNanos = Long.MIN_VALUE;

    /**
     * Keeps the local player tracking the last sub-level it tracked for up to 1.5 s while
     * airborne, unless that sub-level was removed or a portal teleport is in progress.
     */
    private static void bridgeLocalPlayerDeckTracking() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        SubLevel tracked = Sable.HELPER.getTrackingSubLevel(player);
        long now = System.nanoTime();
        if (tracked != null) {
            bridgedTrackingSub = tracked;
            bridgedTrackingNanos = now;
            return;
        }
        if (bridgedTrackingSub == null) return;
        if (!player.onGround() && !bridgedTrackingSub.isRemoved() && now - bridgedTrackingNanos <= 1_500_000_000L
                && !ClientTeleportationManager.isTeleportingTick) {
            ((EntityMovementExtension) player).sable$setTrackingSubLevel(bridgedTrackingSub);
            return;
        }
        bridgedTrackingSub = null;
    }

    private static final Map<UUID, Integer> CUT_DIVERGENCE_STRIKES = new HashMap<>();
    private static final Set<UUID> CUT_DIVERGENCE_REPORTED = new HashSet<>();

    /**
     * Once a second, reports (once per sub-level) a sub-level that has held a render cut for five
     * checks in a row while its collision straddle state is zero.
     */
    private static void auditCutCollisionAgreement(ClientLevel current) {
        if (current.getGameTime() % 20L != 0L) return;
        for (Level level : SubLevelClientDimensions.loadedLevelsAround(current)) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) continue;
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel.isRemoved() || subLevel.getLevel() != level) continue;
                UUID id = subLevel.getUniqueId();
                Set<UUID> held = SubLevelStraddle.renderLatchedPortals(id);
                if (held.isEmpty()) {
                    CUT_DIVERGENCE_STRIKES.remove(id);
                    continue;
                }
                int state = SubLevelGhostCollision.peekStraddleState(subLevel);
                if (state != 0) {
                    CUT_DIVERGENCE_STRIKES.remove(id);
                    continue;
                }
                int strikes = CUT_DIVERGENCE_STRIKES.merge(id, 1, Integer::sum);
                if (strikes >= 5 && CUT_DIVERGENCE_REPORTED.add(id)) {
                    SubLevelStraddleDiagnostics.noteAlways("COLLISION/CUT DIVERGENCE - hull {} has held a render cut for {}s (portals {}) while its collision scan carries no straddle state: the invisible-wall class is back - some straddle predicate is bypassing SubLevelStraddleLatch.",
                        id, strikes, held);
                }
            }
        }
    }

    /** Per-tick maintenance of ghosts, lame ducks, mesh handovers and the related client state;
     *  clears all of it when no level is loaded. */
    public static void tickGhosts() {
        PlotChunkArrival.tickHeldChunks();
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null) {
            GHOSTS.clear();
            LAME_DUCKS.clear();
            MESH_HANDOVERS.clear();
            SubLevelClientDimensions.clear();
            SubLevelTransitAnchors.clearAllServerState();
            SubLevelGhostCollision.clearLatches(true);
            CUT_DIVERGENCE_STRIKES.clear();
            CUT_DIVERGENCE_REPORTED.clear();
            bridgedTrackingSub = null;
            SubLevelForeignSkyLight.clearOnDisconnect();
            return;
        }
        probeForeignMeshes(current);
        tickHousedContainers(current);
        auditCutCollisionAgreement(current);
        bridgeLocalPlayerDeckTracking();
        if (GHOSTS.isEmpty() && LAME_DUCKS.isEmpty() && MESH_HANDOVERS.isEmpty()) return;
        long nowNanos = System.nanoTime();
        tickLameDucks(current, nowNanos);
        tickMeshHandovers(current);
        if (GHOSTS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Ghost>> iterator = GHOSTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Ghost> entry = iterator.next();
            // Ghosts under a mesh handover do not expire here.
            if (MESH_HANDOVERS.containsKey(entry.getKey())) continue;
            long age = nowNanos - entry.getValue().registeredNanos;
            if (age > GHOST_EXPIRY_NANOS) {
                iterator.remove();
                removeCopyFromAllLevels(entry.getKey());
                ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT: lingering ghost of {} expired without a replacement sync - dropped (the destination-side tracking never re-synced this viewer).",
                    entry.getKey());
            }
        }
    }

    /** Hooks the per-tick ghost maintenance. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
            event -> tickGhosts());
    }

    /**
     * The client container holding a live sub-level at slot {@code [slotX, slotZ]}: the current
     * level's own first, then any other loaded level's. Null when none does.
     */
    public static ClientSubLevelContainer containerHoldingSlot(Level current, int slotX, int slotZ) {
        if (SubLevelContainer.getContainer(current) instanceof ClientSubLevelContainer own
                && own.getSubLevel(slotX, slotZ) instanceof ClientSubLevel occupant && !occupant.isRemoved()) {
            return own;
        }
        try {
            for (net.minecraft.resources.ResourceKey<Level> dim : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
                if (dim == current.dimension()) continue; // own level answered above
                ClientLevel level = ClientWorldLoader.getWorld(dim);
                if (level == null) continue;
                if (!(SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container)) continue;
                if (container.getSubLevel(slotX, slotZ) instanceof ClientSubLevel occupant && !occupant.isRemoved()) {
                    return container;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Runs {@code action} on every loaded client sub-level container except the current level's own. */
    public static void forEachOtherLoadedContainer(Level current, Consumer<ClientSubLevelContainer> action) {
        try {
            for (net.minecraft.resources.ResourceKey<Level> dim : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
                if (dim == current.dimension()) continue;
                ClientLevel level = ClientWorldLoader.getWorld(dim);
                if (level != null && SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container) {
                    action.accept(container);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Removes the copy carrying {@code subLevelId} from every loaded level, the current one included. */
    private static int removeCopyFromAllLevels(UUID subLevelId) {
        int removed = 0;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel own = minecraft.level;
        if (own != null) removed += removeCopyFrom(own, subLevelId);
        for (net.minecraft.resources.ResourceKey<Level> dim : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
            if (own != null && dim == own.dimension()) continue;
            ClientLevel other = ClientWorldLoader.getWorld(dim);
            if (other != null) removed += removeCopyFrom(other, subLevelId);
        }
        return removed;
    }

    /**
     * Removes copies of {@code subLevelId} from every loaded level whose container is not
     * {@code keep}, unless the uuid is held as a lame duck or has a mesh handover pending.
     */
    public static void removeStaleCopiesElsewhere(UUID subLevelId, ClientSubLevelContainer keep) {
        if (LAME_DUCKS.containsKey(subLevelId) || MESH_HANDOVERS.containsKey(subLevelId)) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel current = minecraft.level;
        if (current != null && SubLevelContainer.getContainer(current) != keep) {
            removeCopyFrom(current, subLevelId);
        }
        for (net.minecraft.resources.ResourceKey<Level> dim : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
            if (current != null && dim == current.dimension()) continue;
            ClientLevel other = ClientWorldLoader.getWorld(dim);
            if (other != null && SubLevelContainer.getContainer(other) != keep) removeCopyFrom(other, subLevelId);
        }
    }

    private static int removeCopyFrom(ClientLevel level, UUID subLevelId) {
        if (SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container) {
            if (container.getSubLevel(subLevelId) instanceof SubLevel subLevel && !subLevel.isRemoved()) {
                dropPlotChunks(level, subLevel);
                Vector2i origin = container.getOrigin();
                ChunkPos plotPos = subLevel.getPlot().plotPos;
                // Slot coordinates are the plot position relative to the container origin.
                container.removeSubLevel(plotPos.x - origin.x, plotPos.z - origin.y,
                    SubLevelRemovalReason.UNLOADED);
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /** Drops the level chunks backing this copy's far-out render sections from {@code level}'s chunk source. */
    public static void dropPlotChunks(ClientLevel level, SubLevel subLevel) {
        try {
            if (!(subLevel instanceof ClientSubLevel clientSubLevel)
                    || !(clientSubLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) return;
            Set<Long> chunks = new HashSet<>();
            var sections = chunked.allRenderSections();
            for (var it = sections.iterator(); it.hasNext();) {
                var section = it.next();
                BlockPos origin = section.getOrigin();
                // Only sections a million blocks or more out on x or z are plot sections.
                if (Math.abs(origin.getX()) < 1_000_000 && Math.abs(origin.getZ()) < 1_000_000) continue;
                chunks.add(net.minecraft.world.level.ChunkPos.asLong(origin.getX() >> 4, origin.getZ() >> 4));
            }
            for (long packed : chunks) {
                level.getChunkSource().drop(new net.minecraft.world.level.ChunkPos(packed));
            }
        } catch (Throwable ignored) {
            // Best-effort; a failure must not stop the copy removal.
        }
    }

    /**
     * Applies every pending transform whose teleport tick lies after {@code gameTick}, then any
     * seam glide, to {@code pose}.
     */
    public static void applyPendingTransforms(SubLevelSnapshotInterpolator interpolator, int gameTick, Object pose) {
        // Only mutable poses can be transformed.
        if (!(pose instanceof Pose3d mutablePose)) return;

        List<PendingTransform> pendingList = PENDING.get(interpolator);
        if (pendingList != null) {
            synchronized (pendingList) {
                for (PendingTransform transform : pendingList) {
                    if (gameTick < transform.teleportTick) {
                        transform.transformPose(mutablePose);
                    }
                }
            }
        }
        applySeamGlide(interpolator, gameTick, mutablePose);
    }

    private static void purgeExpired() {
        long nowNanos = System.nanoTime();
        synchronized (PENDING) {
            Iterator<List<PendingTransform>> values = PENDING.values().iterator();
            while (values.hasNext()) {
                List<PendingTransform> list = values.next();
                synchronized (list) {
                    list.removeIf(t -> nowNanos - t.createdNanos > PENDING_TRANSFORM_EXPIRY_NANOS);
                    if (list.isEmpty()) values.remove();
                }
            }
        }
        synchronized (GLIDES) {
            GLIDES.values().removeIf(g -> nowNanos - g.createdNanos > GLIDE_EXPIRY_NANOS);
        }
    }

    /** The pose and rider transform for one transit event, applied to ticks before
     *  {@code teleportTick} ({@code Integer.MAX_VALUE} = all of them). */
    private static final class PendingTransform {
        private final Vector3d originPos;
        private final Vector3d destPos;
        private final Quaterniond rotation;
        private final double scale;
        private final Vector3d normal;
        final int teleportTick;
        final long createdNanos;

        PendingTransform(SubLevelPortalTeleportPayload payload, int transformBefore, long createdNanos) {
            this.originPos = payload.originPos();
            this.destPos = payload.destPos();
            this.rotation = payload.rotation();
            this.scale = payload.scale();
            this.normal = payload.normal();
            this.teleportTick = transformBefore;
            this.createdNanos = createdNanos;
        }

        /** Applies this event's pose transform in place. */
        void transformPose(Pose3d pose) {
            this.transformPoint(pose.position());
            this.rotation.mul(pose.orientation(), pose.orientation()).normalize();
        }

        /**
         * True when {@code entity} (eyes for players) is not in front of the origin portal plane,
         * or is already at or past the destination portal's exit side, within half a block.
         */
        boolean hasAlreadyCrossed(Entity entity) {
            Vec3 moj = entity instanceof Player ? entity.getEyePosition() : entity.position();
            Vector3d test = new Vector3d(moj.x, moj.y, moj.z);
            if (new Vector3d(test).sub(originPos).dot(normal) <= 0.0) return true;
            Vector3d destOutward = rotation.transform(new Vector3d(normal).negate());
            return new Vector3d(test).sub(destPos).dot(destOutward) > -0.5;
        }

        /** Transforms an entity's position, previous positions and velocity. */
        void transformEntity(Entity entity) {
            Vec3 newPos = this.transformVec(entity.position());
            Vec3 newOldPos = this.transformVec(new Vec3(entity.xo, entity.yo, entity.zo));

            entity.setPos(newPos);
            entity.xo = newOldPos.x;
            entity.yo = newOldPos.y;
            entity.zo = newOldPos.z;
            entity.xOld = newOldPos.x;
            entity.yOld = newOldPos.y;
            entity.zOld = newOldPos.z;

            Vec3 delta = entity.getDeltaMovement();
            Vector3d rotated = this.rotation.transform(new Vector3d(delta.x, delta.y, delta.z)).mul(this.scale);
            entity.setDeltaMovement(rotated.x, rotated.y, rotated.z);
        }

        private Vec3 transformVec(Vec3 point) {
            Vector3d local = new Vector3d(point.x, point.y, point.z);
            this.transformPoint(local);
            return new Vec3(local.x, local.y, local.z);
        }

        private void transformPoint(Vector3d point) {
            point.sub(this.originPos);
            this.rotation.transform(point);
            point.mul(this.scale).add(this.destPos);
        }
    }
}
