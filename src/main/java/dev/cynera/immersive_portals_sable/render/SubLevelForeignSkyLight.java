/*
 * Keeps client-side lighting for Sable sub-level hulls in two stores. The first is a
 * per-light-engine stash of copied section light data, filled by accept and read back by sample.
 * The second is a registry of world-light volumes, one per live hull, each carrying an ambient
 * sampled from the level the hull's blocks physically occupy, raised by any portal-mapped pick
 * ghosts. refreshSynthetic rebuilds that registry at most every 500 ms, chooses whether hull light
 * is applied per draw or baked into meshes, and re-dirties hulls whose bake must change.
 * worldLight answers lookups against the last published array, and the remaining methods reset
 * state, force a rebuild or log diagnostics.
 */
package dev.cynera.immersive_portals_sable.render;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.immersive_portals_sable.DeferredSubLevelRenderData;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import qouteall.imm_ptl.core.ClientWorldLoader;

public final class SubLevelForeignSkyLight {
    /**
     * Keyed weakly by engine, so an engine's sections drop out once the engine itself is garbage
     * collected. The synchronized wrapper requires callers to hold the map's lock while iterating
     * its views, which accept does when it recounts.
     */
    private static final Map<LevelLightEngine, ConcurrentHashMap<Long, DataLayer>> STASH =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Total number of stashed sections across all engines, recomputed on every accept; sample
     * treats zero as a fast exit before touching any map.
     */
    private static volatile int stashedSections;

    private SubLevelForeignSkyLight() {
    }

    /** Stores a copy of a section's light data for the given engine; null or empty data drops the section. */
    public static void accept(LevelLightEngine engine, SectionPos section, DataLayer data) {
        // The engine's section map is created even when the call only removes a section, so any
        // engine that has ever been passed to accept has an entry here.
        ConcurrentHashMap<Long, DataLayer> sections =
                STASH.computeIfAbsent(engine, ignored -> new ConcurrentHashMap<>());
        if (data != null && !data.isEmpty()) {
            // The backing array is cloned, so later writes to the caller's DataLayer do not reach
            // the stash. The key is the section's packed long position, which is the same key that
            // sample rebuilds from a block position.
            sections.put(section.asLong(), new DataLayer(data.getData().clone()));
        } else {
            sections.remove(section.asLong());
        }
        // Recounting every engine's map after each change keeps stashedSections equal to the sum
        // of all map sizes, rather than relying on incremental adds and removes.
        int total = 0;
        // Iterating the values view of a synchronized map must hold the map's own lock, as the
        // Collections.synchronizedMap contract requires.
        synchronized (STASH) {
            for (ConcurrentHashMap<Long, DataLayer> sectionMap : STASH.values()) {
                total += sectionMap.size();
            }
        }
        stashedSections = total;
    }

    /**
     * World-position sub-level lighting: an axis-aligned volume over one hull's plot box,
     * carrying the ambient sampled around the hull.
     */
    static final class WorldLightVolume {
        // Expansion past the plot box on every side, so the hull's outer skin is contained too.
        private static final long CONTAIN_MARGIN = 2;

        /**
         * Minimum bounds are inclusive and maximum bounds exclusive. For example, a plot box
         * spanning x 10..12 gives minX 8 and maxX 15, so x values 8 through 14 are inside the
         * volume.
         */
        final long minX, minY, minZ, maxX, maxY, maxZ;
        /**
         * The hull this volume was built for. It is matched by unique id in publishedAmbientOf,
         * noteFullRecompile and the pruning step of refreshSynthetic.
         */
        final ClientSubLevel hull;
        // s<<4|b, or -1 when nothing was readable this refresh.
        final int ambient;
        // True when the hull's light is applied per draw instead of baked into its mesh.
        final boolean perDraw;

        /**
         * The box's max coordinates are inclusive block positions, so the +1 turns them into the
         * exclusive upper bound that contains expects.
         */
        WorldLightVolume(BoundingBox3ic box, ClientSubLevel hull, int ambient, boolean perDraw) {
            minX = box.minX() - CONTAIN_MARGIN;
            minY = box.minY() - CONTAIN_MARGIN;
            minZ = box.minZ() - CONTAIN_MARGIN;
            maxX = box.maxX() + 1 + CONTAIN_MARGIN;
            maxY = box.maxY() + 1 + CONTAIN_MARGIN;
            maxZ = box.maxZ() + 1 + CONTAIN_MARGIN;
            this.hull = hull;
            this.ambient = ambient;
            this.perDraw = perDraw;
        }

        /**
         * A half-open test on all three axes. A position exactly at maxX is outside, matching the
         * +1 in the constructor.
         */
        boolean contains(long x, long y, long z) {
            return x >= minX && y >= minY && z >= minZ && x < maxX && y < maxY && z < maxZ;
        }
    }

    /**
     * The array is replaced whole on each refresh and never modified in place. Readers copy the
     * reference once and then iterate a stable snapshot.
     */
    private static volatile WorldLightVolume[] worldVolumes = new WorldLightVolume[0];
    /**
     * The last registration summary that was logged, used so an unchanged registry is not logged
     * again on every refresh.
     */
    private static String lastLoggedRegistrations = "";

    // Invisible-hull detective: hulls that had no drawable section on the previous refresh.
    private static final Set<UUID> ZERO_GEOMETRY_LAST_REFRESH = new HashSet<>();

    // Rate limit for recurring detective reports: one line every 10 s per hull.
    private static final Map<UUID, Long> INVISIBLE_LOGGED = new HashMap<>();

    // Healer attempts since the hull last had drawable geometry, capped so a hull that never
    // compiles does not rebuild forever. Cleared on recovery.
    private static final Map<UUID, Integer> HEAL_ATTEMPTS = new HashMap<>();
    private static final int HEAL_ATTEMPT_CAP = 4;
    /**
     * The light mode currently in force. It changes only inside refreshSynthetic, where a change
     * also clears the bake records.
     */
    private static volatile boolean perDrawMode;
    /**
     * Once set, this stays set until onRendererReload clears it, and while set it keeps
     * mic$wantPerDraw false.
     */
    private static volatile boolean perDrawUnsupported;

    /**
     * Diagnoses a chunked hull that has no drawable section. A section counts as drawable when it
     * is compiled and has at least one renderable layer. Any drawable section clears the hull's
     * empty mark and heal counter. A hull must be empty on two refreshes in a row before anything
     * is reported, and reports are limited to one every 10 s per hull. When reporting, the method
     * counts the client's non-air blocks in the plot box, may rebuild the render data, and logs at
     * info or warn.
     */
    private static void mic$detectInvisibleHull(ClientSubLevel subLevel, Level housingLevel, long now) {
        if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData renderData)) return;
        int sections = 0;
        int drawable = 0;
        int dirty = 0;
        for (SectionRenderDispatcher.RenderSection section : renderData.allRenderSections()) {
            sections++;
            if (section.isDirty()) dirty++;
            SectionRenderDispatcher.CompiledSection compiled = section.getCompiled();
            if (compiled != SectionRenderDispatcher.CompiledSection.UNCOMPILED
                    && !compiled.hasNoRenderableLayers()) drawable++;
        }
        UUID id = subLevel.getUniqueId();
        if (drawable > 0) {
            ZERO_GEOMETRY_LAST_REFRESH.remove(id);
            HEAL_ATTEMPTS.remove(id);
            return;
        }
        // Set.add returns true only when the id was not already present, so the first empty
        // refresh only records the hull and returns.
        if (ZERO_GEOMETRY_LAST_REFRESH.add(id)) return; // first empty refresh: wait for the next one
        Long lastLogged = INVISIBLE_LOGGED.get(id);
        // The now value comes from System.nanoTime in refreshSynthetic, so 10_000_000_000 ns is 10
        // s between reports for the same hull.
        if (lastLogged != null && now - lastLogged < 10_000_000_000L) return;
        INVISIBLE_LOGGED.put(id, now);

        // Count the client's own non-air blocks across the content box, read from the hull's
        // housing level.
        int blockListSize = -1;
        int contentBlocks = -1;
        try {
            BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
            // The block probe is limited to boxes of at most 65536 blocks. For example, 40x40x40
            // is 64000 and is probed, while 41x41x41 is 68921 and is not. A skipped or missing box
            // leaves both counts at -1, which the log shows as -1/-1.
            if (box != null && box.volume() > 0 && box.volume() <= 65536) {
                blockListSize = box.volume();
                contentBlocks = 0;
                // One MutableBlockPos for the whole probe.
                BlockPos.MutableBlockPos probePos = new BlockPos.MutableBlockPos();
                // All three loops are inclusive because the box's max coordinates are block
                // positions inside the box.
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            if (!housingLevel.getBlockState(probePos.set(x, y, z)).isAir()) {
                                contentBlocks++;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // On a throw, only the box size is reset to -1; contentBlocks keeps whatever it had
            // counted before the exception.
            blockListSize = -1;
        }

        ClientLevel current = Minecraft.getInstance().level;
        // The hull counts as foreign-idle when it is housed in a level other than the client's
        // current one and every section is dirty. A hull with zero sections also meets dirty ==
        // sections, so an empty foreign hull counts as idle.
        boolean foreignIdle = current != null && housingLevel != current && dirty == sections;
        boolean handoverPending = SubLevelPortalTransitClient.isMeshHandoverPending(subLevel);
        // Per-section breakdown only when it carries information: a foreign-idle hull's sections
        // are all dirty, and a hull without content blocks has nothing to compile.
        String sectionsDetail = "";
        // The per-section detail is built only when the hull is not foreign-idle and the probe
        // found at least one non-air block.
        if (!foreignIdle && contentBlocks > 0) {
            StringBuilder parts = new StringBuilder(" Sections:");
            int listed = 0;
            for (SectionRenderDispatcher.RenderSection section : renderData.allRenderSections()) {
                // The post-increment lets four sections through. On the fifth iteration the method
                // appends the remaining count, sections - 4, and stops, so seven sections show
                // four entries plus "(+3 more)".
                if (listed++ >= 4) {
                    parts.append(" (+").append(sections - 4).append(" more)");
                    break;
                }
                SectionRenderDispatcher.CompiledSection compiled = section.getCompiled();
                parts.append(" [").append(section.getOrigin().toShortString())
                        .append(" dirty=").append(section.isDirty())
                        .append(compiled == SectionRenderDispatcher.CompiledSection.UNCOMPILED
                                ? " UNCOMPILED"
                                : compiled.hasNoRenderableLayers() ? " compiled-EMPTY" : " compiled-geom")
                        .append(']');
            }
            parts.append(" visibleSections=").append(renderData.getVisibleSectionCount());
            try {
                // The distance is measured from the camera to the hull's render-pose pivot. Any
                // failure, such as a missing renderer, is logged as "?" instead of aborting the
                // report.
                Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
                Vector3dc pivot = subLevel.renderPose().position();
                double distance = camera.getPosition().distanceTo(new Vec3(pivot.x(), pivot.y(), pivot.z()));
                parts.append(String.format(Locale.ROOT, " cameraDistance=%.0f", distance));
            } catch (Throwable ignored) {
                parts.append(" cameraDistance=?");
            }
            sectionsDetail = parts.toString();
        }
        // Self-heal: a hull with client blocks in its content box but no dirty section never
        // compiles on its own, so rebuild its render data, at most HEAL_ATTEMPT_CAP times until
        // it recovers.
        String healNote = "";
        // A hull that has client blocks but no dirty section has nothing queued to compile.
        // Healing is skipped while it is foreign-idle, during a pending mesh handover, or once the
        // hull is removed.
        if (!foreignIdle && dirty == 0 && contentBlocks > 0 && !handoverPending && !subLevel.isRemoved()) {
            // The counter keeps rising on every qualifying report, but only attempts 1 to
            // HEAL_ATTEMPT_CAP act. It resets when the hull becomes drawable again, or when
            // refreshSynthetic finds no client level.
            int attempt = HEAL_ATTEMPTS.merge(id, 1, Integer::sum);
            if (attempt <= HEAL_ATTEMPT_CAP) {
                try {
                    subLevel.updateRenderData();
                    // A rebuild re-bakes every face, so the stored bake record is moved to the
                    // hull's current volume ambient.
                    noteFullRecompile(id);
                    healNote = " Self-heal: render data rebuilt against the live dispatcher (attempt "
                            + attempt + "/" + HEAL_ATTEMPT_CAP + ").";
                } catch (Throwable t) {
                    // A failed rebuild is handed to the deferred retry queue, and the attempt
                    // still counts toward the cap.
                    DeferredSubLevelRenderData.retryLater(subLevel);
                    healNote = " Self-heal: rebuild threw (" + t.getClass().getSimpleName()
                            + "), queued for deferred retry (attempt " + attempt + "/" + HEAL_ATTEMPT_CAP + ").";
                }
            }
        }
        // The template has eleven placeholders, filled in order by the eleven entries of args
        // below.
        String message = "[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                + " INVISIBLE HULL {}: 0 of {} render section(s) drawable ({} dirty,"
                + " client non-air blocks {}/{} in the content box, mesh-handover gate {},"
                + " housed in {}, removed={}){}{}{}";
        Object[] args = new Object[]{id, sections, dirty, contentBlocks, blockListSize,
                handoverPending ? "PENDING (draws barred)" : "clear",
                housingLevel.dimension().location(), subLevel.isRemoved(),
                foreignIdle
                        ? " - foreign level, compiles when a portal pass renders it (expected while unseen)."
                        : ".",
                sectionsDetail, healNote};
        // A foreign-idle hull is reported at info level and every other case at warn, so only
        // unexpected invisible hulls show up as warnings.
        if (foreignIdle) {
            // Expected while the foreign level is unseen, so it logs at info, not warn.
            ImmersivePortalsSablePatch.LOGGER.info(message, args);
        } else {
            ImmersivePortalsSablePatch.LOGGER.warn(message, args);
        }
    }

    /** The published ambient s<<4|b of a registered hull: {@code -2} when the hull is not
     *  registered, {@code -1} when it is registered but had no sample this refresh. */
    public static int publishedAmbientOf(UUID hullId) {
        // The scan runs over the current snapshot, and the first volume whose hull id matches
        // wins.
        for (WorldLightVolume volume : worldVolumes) {
            if (volume.hull != null && hullId.equals(volume.hull.getUniqueId())) {
                // Per-draw volumes have no baked ambient; their record only says membership.
                return volume.perDraw ? Math.max(0, volume.ambient) : volume.ambient;
            }
        }
        // The -2 value tells callers that no volume in the current snapshot belongs to this hull.
        return -2;
    }

    /** Whether hull light is currently applied per draw rather than baked into the mesh. */
    public static boolean perDraw() {
        return perDrawMode;
    }

    /**
     * Per-draw light needs all four conditions: world light enabled, no layer reported as
     * unsupported, the draw-light component not failed, and the per-portal-side option on.
     */
    private static boolean mic$wantPerDraw() {
        return WORLD_LIGHT_ENABLED && !perDrawUnsupported && !SubLevelDrawLight.failed()
                && CyneRaConfig.hullLightPerPortalSide();
    }

    /**
     * Only the first call acts, and later calls return at once until a renderer reload clears the
     * flag. Requesting a refresh makes the next refreshSynthetic see mic$wantPerDraw as false and
     * switch back to baked light.
     */
    static void notePerDrawUnsupported(String layer) {
        if (perDrawUnsupported) return;
        perDrawUnsupported = true;
        ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                + " chunk layer {} is drawn by a shader with nothing to redirect its light through - hull light"
                + " goes back to one baked value per hull until the renderer reloads.", layer);
        requestImmediateRefresh();
    }

    /**
     * The latch is cleared and the throttle zeroed before refreshing, so this refreshSynthetic
     * call rebuilds at once instead of being held back by the 500 ms throttle.
     */
    public static void onRendererReload() {
        perDrawUnsupported = false;
        SubLevelDrawLight.clear();
        registryRebuiltNanos = 0L;
        refreshSynthetic();
    }

    // Reason the last worldLight() call on this thread found no light, for diagnostics.
    private static final ThreadLocal<String> LAST_MISS = new ThreadLocal<>();

    /**
     * When the last lookup on this thread hit, or no lookup has run on it yet, no reason is stored
     * and the fixed "hit-or-unprobed" text is returned.
     */
    static String lastWorldLightMiss() {
        String reason = LAST_MISS.get();
        return reason == null ? "hit-or-unprobed" : reason;
    }

    public static int worldLight(BlockPos pos) {
        // Lookups through this overload are not bake lookups, so per-draw volumes still return
        // their ambient here.
        return worldLight(pos, false);
    }

    /** The ambient of the first volume containing {@code pos}, or -1. When baking, per-draw
     *  volumes contribute nothing. */
    public static int worldLight(BlockPos pos, boolean bake) {
        // The checks run in a fixed order, and each early exit stores its own miss reason for
        // lastWorldLightMiss.
        if (!WORLD_LIGHT_ENABLED) {
            LAST_MISS.set("disabled-by-env");
            return -1;
        }
        // The volatile array is read once, so the loop below is not affected by a refresh that
        // publishes a new array meanwhile.
        WorldLightVolume[] volumes = worldVolumes;
        if (volumes.length == 0) {
            LAST_MISS.set("no-volumes-registered");
            return -1;
        }
        long x = pos.getX();
        long y = pos.getY();
        long z = pos.getZ();
        // The first containing volume decides the result even if a later volume also contains the
        // position. Overlapping hulls are resolved by registry order, which follows level and
        // container enumeration.
        for (WorldLightVolume volume : volumes) {
            if (!volume.contains(x, y, z)) continue;
            // A bake inside a per-draw volume gets -1, so nothing is baked into the mesh and the
            // light is supplied at draw time instead.
            if (bake && volume.perDraw) {
                LAST_MISS.set("lit per draw (nothing baked in)");
                return -1;
            }
            if (volume.ambient < 0) {
                LAST_MISS.set("no-ambient (hull's surroundings unloaded at refresh)");
                return -1;
            }
            // Removing the stored reason on a hit makes lastWorldLightMiss report
            // "hit-or-unprobed" for this thread.
            LAST_MISS.remove();
            return volume.ambient;
        }
        LAST_MISS.set("no-volume-contains (" + volumes.length + " registered)");
        return -1;
    }

    /** Packed s<<4|b at {@code pos}, or -1 when the block light cannot be read. */
    private static int mic$brightnessAt(Level level, BlockPos pos) {
        // Sky light defaults to 0 in dimensions without sky light and when reading it throws. Only
        // a failure to read block light yields -1.
        int sky = 0;
        if (level.dimensionType().hasSkyLight()) {
            try {
                sky = level.getBrightness(LightLayer.SKY, pos);
            } catch (Throwable ignored) {
                sky = 0;
            }
        }
        try {
            int block = level.getBrightness(LightLayer.BLOCK, pos);
            // Both values are clamped to 15 so each stays in its own nibble. For example, sky 15
            // and block 7 pack to 0xF7, which is 247.
            return Math.min(15, sky) << 4 | Math.min(15, block);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Samples the hull's pivot, box centre and a point above its deck in the physical level;
     *  the brightest loaded reading wins, -1 when none was loaded. */
    private static int mic$sampleAmbient(ClientSubLevel subLevel, BoundingBox3ic box, Level physicalLevel) {
        // There are three probes: the render pivot, the transformed box centre, and a point 1.5
        // blocks above the box top. Sky and block are maximised separately, so the result can
        // combine sky light from one probe with block light from another.
        Vector3dc pivot = subLevel.renderPose().position();
        double centreX = (box.minX() + box.maxX() + 1) * 0.5;
        double centreY = (box.minY() + box.maxY() + 1) * 0.5;
        double centreZ = (box.minZ() + box.maxZ() + 1) * 0.5;
        Vector3d centre = subLevel.renderPose().transformPosition(new Vector3d(centreX, centreY, centreZ));
        Vector3d aboveDeck = subLevel.renderPose()
                .transformPosition(new Vector3d(centreX, box.maxY() + 1.5, centreZ));
        int s = -1;
        int b = -1;
        for (double[] probe : new double[][]{{pivot.x(), pivot.y(), pivot.z()}, {centre.x, centre.y, centre.z},
                {aboveDeck.x, aboveDeck.y, aboveDeck.z}}) {
            // Each probe's local point is transformed to world coordinates before this conversion.
            // Positions in columns that are not loaded are skipped, using chunk coordinates x >> 4
            // and z >> 4.
            BlockPos pos = BlockPos.containing(probe[0], probe[1], probe[2]);
            if (!physicalLevel.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
            int packed = mic$brightnessAt(physicalLevel, pos);
            if (packed < 0) continue;
            s = Math.max(s, (packed >> 4) & 0xF);
            b = Math.max(b, packed & 0xF);
        }
        // Every successful probe sets both channels together, so -1 is returned only when no probe
        // could be read. Otherwise, for example, readings 0x90 and 0x3C combine to 0x9C.
        return s < 0 && b < 0 ? -1 : Math.max(s, 0) << 4 | Math.max(b, 0);
    }

    /** True when availability changed, or either channel moved by at least 2. */
    private static boolean mic$materialAmbientChange(int before, int now) {
        // Switching between unavailable and available always counts as a change. For example, 0xF3
        // to 0xD3 moves sky by 2 and counts, 0xF3 to 0xE4 moves each channel by 1 and does not,
        // and -1 to -1 does not.
        if ((before < 0) != (now < 0)) return true;
        if (before < 0) return false;
        return Math.abs(((before >> 4) & 0xF) - ((now >> 4) & 0xF)) >= 2
                || Math.abs((before & 0xF) - (now & 0xF)) >= 2;
    }

    /**
     * The ambient each hull's mesh was last baked with, possibly -1, keyed by hull id. It serves
     * as the published value in baked mode and as the baseline for deciding a re-bake.
     */
    private static final Map<UUID, Integer> LAST_BAKED_AMBIENT = new HashMap<>();

    /** The physical dimension and straddle state a hull's last bake was made in. */
    private record BakeContext(ResourceKey<Level> dimension, boolean straddling) {
    }

    /**
     * The physical dimension and straddle state of each hull's last bake. A change in either makes
     * a moving hull re-bake anyway.
     */
    private static final Map<UUID, BakeContext> LAST_BAKED_CONTEXT = new HashMap<>();

    /**
     * Without a record, the next refresh treats the hull as newly registered, records the fresh
     * sample and queues it for re-dirtying unless a handover is open. The throttle is reset so
     * this happens on the next refresh call.
     */
    public static void forgetBake(UUID hullId) {
        LAST_BAKED_AMBIENT.remove(hullId);
        LAST_BAKED_CONTEXT.remove(hullId);
        requestImmediateRefresh();
    }

    public static void refreshNowIfRequested() {
        // A zeroed throttle timestamp is the request flag set by requestImmediateRefresh and
        // forgetBake, so this runs a refresh only when one was asked for.
        if (registryRebuiltNanos == 0L) {
            refreshSynthetic();
        }
    }

    /**
     * Each hull's last plot box as min and max coordinates, compared on every refresh to detect a
     * box change that needs its sections re-filed.
     */
    private static final Map<UUID, long[]> LAST_BOXES = new HashMap<>();
    /**
     * Evaluated once when the class initializes, so changing the switches later has no effect
     * until restart.
     */
    private static final boolean WORLD_LIGHT_ENABLED = mic$worldLightEnabled();

    /**
     * Zero is used as the request flag that lets the next refresh through the throttle.
     */
    private static long registryRebuiltNanos; // monotonic throttle: rebuild at most every 500 ms

    /**
     * State for one 2 s window of probeBake: the window's start time, its dark and bright counts,
     * and the report lines used so far.
     */
    private static long probeWindowStartNanos;
    private static int probeDarkSamples;
    private static int probeBrightSamples;
    private static int probeLinesThisWindow;

    /**
     * The off switches are checked in order: the environment variable, then the JVM property, then
     * a marker file in mods or config. The first one found names the source in the warning. Any
     * exception during the checks leaves world lighting enabled.
     */
    private static boolean mic$worldLightEnabled() {
        try {
            String disabledBy = null;
            if ("off".equalsIgnoreCase(System.getenv("CYNERA_WORLD_LIGHT"))) {
                disabledBy = "environment variable CYNERA_WORLD_LIGHT";
            } else if ("off".equalsIgnoreCase(System.getProperty("cynera.world_light"))) {
                disabledBy = "JVM property cynera.world_light";
            } else {
                Path gameDir = FMLPaths.GAMEDIR.get();
                for (String folder : new String[]{"mods", "config"}) {
                    if (Files.exists(gameDir.resolve(folder).resolve("cynera-world-light-off.txt"))) {
                        disabledBy = folder + "/cynera-world-light-off.txt";
                        break;
                    }
                }
            }
            if (disabledBy == null) return true;
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                    + " world-position sub-level lighting DISABLED by {} - hulls bake with plot light only (dark"
                    + " without deck lights). Remove it to restore the lighting layer.", disabledBy);
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Drops the published volumes, the per-hull records and the logged summary, so nothing from
     * the previous session is matched against the next session's hulls.
     */
    public static void clearOnDisconnect() {
        SubLevelDrawLight.clear();
        worldVolumes = new WorldLightVolume[0];
        LAST_BAKED_AMBIENT.clear();
        LAST_BAKED_CONTEXT.clear();
        LAST_BOXES.clear();
        ZERO_GEOMETRY_LAST_REFRESH.clear();
        INVISIBLE_LOGGED.clear();
        lastLoggedRegistrations = "";
    }

    /**
     * Invalidate the rebuild throttle so the next refresh rebuilds the registry.
     */
    public static void requestImmediateRefresh() {
        // Only the timestamp is reset. The rebuild itself happens on the next refreshSynthetic or
        // refreshNowIfRequested call.
        registryRebuiltNanos = 0L;
    }

    /**
     * A full recompile re-bakes every face against the current volume ambient, so the stored
     * bake record follows it.
     */
    public static void noteFullRecompile(UUID hullId) {
        // When the hull's volume has a valid ambient, the record is set to it. When the volume's
        // ambient is -1, the old record is kept. When the hull is not registered at all, its
        // record is removed.
        for (WorldLightVolume volume : worldVolumes) {
            if (volume.hull != null && hullId.equals(volume.hull.getUniqueId())) {
                // A valid sample only: recording -1 would overwrite the last good bake record.
                if (volume.ambient >= 0) LAST_BAKED_AMBIENT.put(hullId, volume.ambient);
                return;
            }
        }
        LAST_BAKED_AMBIENT.remove(hullId);
    }

    /** The client level a hull's blocks physically live in: its recorded source dimension's
     *  level when that is loaded, otherwise its housing level. */
    private static Level mic$physicalLevelFor(ClientSubLevel subLevel, Level housingLevel) {
        // The hull's recorded source dimension is used only when it differs from the housing
        // level's dimension. Otherwise, or when no source is recorded, the housing level is
        // returned.
        ResourceKey<Level> sourceDimension = SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId());
        if (sourceDimension != null && housingLevel.dimension() != sourceDimension) {
            try {
                // Only a dimension whose world is already loaded is used.
                if (!ClientWorldLoader.WORLD_RENDERER_MAP.containsKey(sourceDimension)) {
                    return housingLevel;
                }
                ClientLevel physical = ClientWorldLoader.getWorld(sourceDimension);
                if (physical != null) return physical;
            } catch (Throwable ignored) {
            }
        }
        return housingLevel;
    }

    /**
     * Re-enumerate the sub-levels of every loaded level around the client's own and rebuild the
     * containment registry from their live plot boxes. Throttled to once every 500 ms. Hulls whose
     * light changed enough are marked dirty so they re-bake.
     */
    public static void refreshSynthetic() {
        long now = System.nanoTime();
        // Any call within 500 ms of the last rebuild returns at once. Zeroing the timestamp is how
        // other methods ask for the next call to rebuild.
        if (now - registryRebuiltNanos < 500_000_000L) return;
        registryRebuiltNanos = now;
        ClientLevel current = Minecraft.getInstance().level;
        // Without a client level, every registry and per-hull record is emptied, so the next
        // session starts from first registrations.
        if (current == null) {
            if (worldVolumes.length != 0) worldVolumes = new WorldLightVolume[0];
            LAST_BAKED_AMBIENT.clear();
            LAST_BAKED_CONTEXT.clear();
            LAST_BOXES.clear();
            ZERO_GEOMETRY_LAST_REFRESH.clear();
            INVISIBLE_LOGGED.clear();
            HEAL_ATTEMPTS.clear();
            lastLoggedRegistrations = "";
            return;
        }
        // Each refresh builds a fresh list and publishes it as a new array only at the end.
        List<WorldLightVolume> next = new ArrayList<>(4);
        // Hulls whose sections are re-dirtied at the end of this refresh.
        List<ClientSubLevel> relitHulls = new ArrayList<>(0);
        // The mode is decided once per refresh. A flip clears the bake records and queues each
        // registered hull to re-dirty, except baked hulls with an open handover, because the
        // meshes were baked for the other mode.
        boolean wantPerDraw = mic$wantPerDraw();
        boolean perDrawModeFlipped = wantPerDraw != perDrawMode;
        if (perDrawModeFlipped) {
            perDrawMode = wantPerDraw;
            // The stored bake records described the other mode's baking.
            LAST_BAKED_AMBIENT.clear();
            LAST_BAKED_CONTEXT.clear();
            if (!wantPerDraw) SubLevelDrawLight.clear(); // stale per-draw keys must not outlive it
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                    + " hull light is now {}.", wantPerDraw
                            ? "applied per draw (each side of a portal lights its own half)"
                            : "baked into the mesh, one value per hull");
        }
        List<String> registrations = new ArrayList<>();
        int skippedDegenerateBox = 0;
        // Hulls are gathered from every level returned around the current one, so hulls housed in
        // portal-visible dimensions are registered too.
        for (Level housingLevel : SubLevelClientDimensions.loadedLevelsAround(current)) {
            if (!(SubLevelContainer.getContainer(housingLevel) instanceof ClientSubLevelContainer container)) continue;
            for (ClientSubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel.isRemoved()) continue;
                BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
                // A missing or zero-volume plot box registers nothing and is only counted for the
                // summary log.
                if (box == null || box.volume() <= 0) {
                    skippedDegenerateBox++;
                    continue;
                }
                // Sample the level the hull's blocks physically live in, not its housing level.
                Level physicalLevel = mic$physicalLevelFor(subLevel, housingLevel);
                int ambient;
                try {
                    // When world light is disabled, or sampling throws, the hull's own ambient is
                    // -1.
                    ambient = WORLD_LIGHT_ENABLED ? mic$sampleAmbient(subLevel, box, physicalLevel) : -1;
                } catch (Throwable ignored) {
                    ambient = -1;
                }
                // Pick ghosts, mapped through their destination portal, are lit by that world's
                // light: take the max with the hull's own sample.
                if (WORLD_LIGHT_ENABLED) {
                    try {
                        Pose3dc renderPose = subLevel.renderPose();
                        double centreX = (box.minX() + box.maxX() + 1) * 0.5;
                        double centreY = (box.minY() + box.maxY() + 1) * 0.5;
                        double centreZ = (box.minZ() + box.maxZ() + 1) * 0.5;
                        for (SubLevelGhostCollision.PickGhost ghost
                                : SubLevelGhostCollision.peekGhosts(subLevel)) {
                            // Ghosts are skipped when they have back hops or no portal to map
                            // through. Those that remain are sampled in the portal's destination
                            // world, provided it is loaded.
                            if (ghost.backHops() != null || ghost.viaPortal() == null) continue;
                            ClientLevel ghostWorld = ClientWorldLoader.getWorld(ghost.viaPortal().getDestDim());
                            if (ghostWorld == null) continue;
                            Pose3dc pose = ghost.mapPose(renderPose);
                            // Each ghost starts from the running ambient, so its probes can only
                            // raise the channels. With several ghosts, the result is the maximum
                            // over the hull and all of them.
                            int s = ambient < 0 ? -1 : (ambient >> 4) & 0xF;
                            int b = ambient < 0 ? -1 : ambient & 0xF;
                            for (Vector3d probe : new Vector3d[]{
                                    pose.transformPosition(new Vector3d(centreX, box.maxY() + 1.5, centreZ)),
                                    pose.transformPosition(new Vector3d(centreX, centreY, centreZ))}) {
                                BlockPos pos = BlockPos.containing(probe.x, probe.y, probe.z);
                                if (!ghostWorld.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
                                int packed = mic$brightnessAt(ghostWorld, pos);
                                if (packed < 0) continue;
                                s = Math.max(s, (packed >> 4) & 0xF);
                                b = Math.max(b, packed & 0xF);
                            }
                            // When neither the hull nor this ghost produced any reading, ambient
                            // stays -1.
                            if (s < 0 && b < 0) continue;
                            ambient = Math.max(s, 0) << 4 | Math.max(b, 0);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                UUID hullId = subLevel.getUniqueId();
                // Per-draw lighting applies only to chunked render data. Hulls with any other
                // render data fall through to the baked path even in per-draw mode.
                if (wantPerDraw && subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData) {
                    // Per-draw hulls: registered for membership only, nothing baked.
                    next.add(new WorldLightVolume(box, subLevel, ambient, true));
                    LAST_BOXES.put(hullId, new long[]{box.minX(), box.minY(), box.minZ(),
                            box.maxX(), box.maxY(), box.maxZ()});
                    if (perDrawModeFlipped) {
                        relitHulls.add(subLevel);
                    }
                    mic$detectInvisibleHull(subLevel, housingLevel, now);
                    registrations.add(hullId.toString().substring(0, 8)
                            + " housed=" + housingLevel.dimension().location().getPath()
                            + " physical=" + physicalLevel.dimension().location().getPath()
                            + " box=" + box.minX() + "," + box.minY() + "," + box.minZ()
                            + ".." + box.maxX() + "," + box.maxY() + "," + box.maxZ()
                            + " lit-per-draw");
                    continue;
                }
                // The hull is treated as straddling when it has portals latched for rendering or
                // its ghost straddle state is 1.
                boolean strad = !SubLevelStraddle.renderLatchedPortals(hullId).isEmpty()
                        || SubLevelGhostCollision.peekStraddleState(subLevel) == 1;
                ResourceKey<Level> hostedDim = SubLevelClientDimensions.dimensionOf(hullId);
                // The hull counts as hosted elsewhere when its recorded dimension differs from the
                // client's current dimension.
                boolean hostedElsewhere = hostedDim != null && hostedDim != current.dimension();
                Integer recordPre = LAST_BAKED_AMBIENT.get(hullId);
                boolean meshHandoverOpen = SubLevelPortalTransitClient.hasPendingMeshHandover(subLevel.getUniqueId());
                // The published ambient: the fresh sample while a mesh handover is open, otherwise
                // the ambient the hull was last baked with, falling back to the fresh sample.
                int published = meshHandoverOpen && ambient >= 0 ? ambient
                        : recordPre != null && recordPre >= 0 ? recordPre : ambient;
                next.add(new WorldLightVolume(box, subLevel, published, false));
                // On a mode flip the hull is queued unless its handover is open or it is already
                // queued.
                if (perDrawModeFlipped && !meshHandoverOpen && !relitHulls.contains(subLevel)) {
                    relitHulls.add(subLevel);
                }
                BakeContext context = new BakeContext(physicalLevel.dimension(), strad);
                // A changed plot box re-files the hull's sections.
                long[] boxNow = {box.minX(), box.minY(), box.minZ(),
                        box.maxX(), box.maxY(), box.maxZ()};
                // Map.put returns the previous box. A first sighting therefore has no previous box
                // and does not count as a change.
                long[] boxBefore = LAST_BOXES.put(hullId, boxNow);
                if (boxBefore != null && !Arrays.equals(boxBefore, boxNow)
                        && !meshHandoverOpen) {
                    relitHulls.add(subLevel);
                }
                mic$detectInvisibleHull(subLevel, housingLevel, now);
                registrations.add(hullId.toString().substring(0, 8)
                        + " housed=" + housingLevel.dimension().location().getPath()
                        + " physical=" + physicalLevel.dimension().location().getPath()
                        + " box=" + box.minX() + "," + box.minY() + "," + box.minZ()
                        + ".." + box.maxX() + "," + box.maxY() + "," + box.maxZ()
                        + (ambient < 0 ? " ambient=unknown"
                                : " ambient=s" + ((ambient >> 4) & 0xF) + "/b" + (ambient & 0xF)));
                // First registration: the fresh sample, even -1, becomes the record, and the hull
                // re-bakes unless a handover is open.
                if (recordPre == null) {
                    // First registration: record the bake and re-bake unless a handover is open.
                    LAST_BAKED_AMBIENT.put(hullId, ambient);
                    LAST_BAKED_CONTEXT.put(hullId, context);
                    if (!meshHandoverOpen) {
                        relitHulls.add(subLevel);
                    }
                    continue;
                }
                // With a handover open, the record tracks the sample so the baseline is current
                // when the handover ends.
                if (meshHandoverOpen) {
                    // The record follows the sample, but nothing re-bakes during a handover.
                    LAST_BAKED_AMBIENT.put(hullId, ambient);
                    LAST_BAKED_CONTEXT.put(hullId, context);
                    continue;
                }
                // Because && binds tighter than ||, a re-bake is considered either when the hull
                // is neither straddling nor hosted elsewhere, or when the record is -1. In both
                // cases the channels must also have moved by at least 2 and the fresh sample must
                // be valid.
                if ((!strad && !hostedElsewhere || recordPre < 0)
                        && mic$materialAmbientChange(recordPre, ambient) && ambient >= 0) {
                    boolean heal = recordPre < 0;
                    BakeContext previous = LAST_BAKED_CONTEXT.get(hullId);
                    // The previous context counts as stale when it is missing, was taken while
                    // straddling, or names a different physical dimension than now.
                    boolean staleContext = previous == null || previous.straddling()
                            || previous.dimension() != context.dimension();
                    Vector3dc position = subLevel.logicalPose().position();
                    Vector3dc lastPosition = subLevel.lastPose().position();
                    // Distance between the logical pose and the previous pose, taken as the hull's
                    // movement per tick.
                    double perTick = new Vector3d(position)
                            .distance(lastPosition.x(), lastPosition.y(), lastPosition.z());
                    // A moving hull keeps its bake unless it is healing or its context went stale.
                    if (!heal && !staleContext && !(perTick < 0.05)) {
                        continue;
                    }
                    LAST_BAKED_AMBIENT.put(hullId, ambient);
                    LAST_BAKED_CONTEXT.put(hullId, context);
                    relitHulls.add(subLevel);
                }
            }
        }
        // The new registry is published with a single volatile write, so readers see either the
        // old array or the new one.
        worldVolumes = next.toArray(new WorldLightVolume[0]);
        // Log the registration summary only when it changes.
        Collections.sort(registrations);
        String summary = String.join("; ", registrations);
        if (!summary.equals(lastLoggedRegistrations)) {
            lastLoggedRegistrations = summary;
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                    + " world-light volumes: {} registered ({} hull(s) skipped, empty plot box) - {}",
                    next.size(), skippedDegenerateBox,
                    summary.isEmpty() ? "none" : summary);
        }

        // Hulls that dropped out of the registry lose their cached records here.
        Predicate<UUID> absent = uuid -> {
            for (WorldLightVolume volume : worldVolumes) {
                if (volume.hull.getUniqueId().equals(uuid)) return false;
            }
            return true;
        };
        LAST_BAKED_AMBIENT.keySet().removeIf(absent);
        LAST_BAKED_CONTEXT.keySet().removeIf(absent);
        ZERO_GEOMETRY_LAST_REFRESH.removeIf(absent);
        INVISIBLE_LOGGED.keySet().removeIf(absent);
        LAST_BOXES.keySet().removeIf(absent);
        // Every render section of each queued hull is marked dirty, which makes it recompile and
        // re-bake against the volumes just published.
        for (ClientSubLevel hull : relitHulls) {
            if (hull.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked) {
                for (SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
                    BlockPos origin = section.getOrigin();
                    // blockToSectionCoord shifts right by 4, turning a section's block origin such
                    // as (32, -16, 48) into section coordinates (2, -1, 3).
                    chunked.setDirty(SectionPos.blockToSectionCoord(origin.getX()),
                            SectionPos.blockToSectionCoord(origin.getY()),
                            SectionPos.blockToSectionCoord(origin.getZ()), false);
                }
            }
        }
    }

    /**
     * Last report time for each dark position, keyed by the packed block position.
     */
    private static final Map<Long, Long> PROBE_REPORTED = new ConcurrentHashMap<>();
    /**
     * An optional hook, consulted by engineOf only for getters that are neither a ClientLevel nor
     * a RenderChunkRegion.
     */
    public static volatile Function<BlockAndTintGetter, LevelLightEngine> bakeGetterEngineResolver;

    private static boolean isPlotSpace(BlockPos pos) {
        // Only the x coordinate is checked: a position counts as plot space when its absolute x
        // exceeds 1000000.
        int x = Math.abs(pos.getX());
        return x > 1000000;
    }

    /** Diagnostic for plot-space bakes: counts dark/bright samples per 2 s window and reports a
     *  few dark ones, each position at most once every 30 s. */
    public static void probeBake(BlockPos pos, int packedIn, int packedOut, String path) {
        // Only plot-space bakes are counted or reported; other positions return at once.
        if (!isPlotSpace(pos)) return;
        long now = System.nanoTime();
        // The window closes only when a later probe arrives more than 2 s after it opened. At that
        // point the previous window's counts are logged, if there were any, and all counters are
        // reset.
        if (now - probeWindowStartNanos > 2_000_000_000L) {
            if (probeDarkSamples + probeBrightSamples > 0) {
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                        + " BAKE-PROBE window: {} dark (sky<8 & block<8) / {} bright plot samples baked.",
                        probeDarkSamples, probeBrightSamples);
            }
            probeWindowStartNanos = now;
            probeDarkSamples = 0;
            probeBrightSamples = 0;
            probeLinesThisWindow = 0;
        }
        // The packed values use the vanilla light-texture layout, with block light in bits 4 to 7
        // and sky light in bits 20 to 23. For example, sky 6 and block 3 give (6 << 20) | (3 <<
        // 4), which counts as dark.
        int skyOut = (packedOut >> 20) & 0xF;
        int blockOut = (packedOut >> 4) & 0xF;
        boolean dark = skyOut < 8 && blockOut < 8;
        if (dark) {
            probeDarkSamples++;
        } else {
            probeBrightSamples++;
        }
        // At most three report lines are written per window. A position reported within the last
        // 30 s returns early without using up a line.
        if (dark && probeLinesThisWindow < 3) {
            Long reported = PROBE_REPORTED.get(pos.asLong());
            if (reported != null && now - reported < 30_000_000_000L) return;
            // The whole map is cleared once it holds more than 4096 entries, which keeps its size
            // bounded at the cost of forgetting recent reports.
            if (PROBE_REPORTED.size() > 4096) PROBE_REPORTED.clear();
            PROBE_REPORTED.put(pos.asLong(), now);
            probeLinesThisWindow++;
            ClientLevel level = Minecraft.getInstance().level;
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable]"
                    + " BAKE-PROBE dark bake at {}: in sky {} block {} -> out sky {} block {} via {} (Minecraft.level {};"
                    + " {} world volume(s) registered; world-sample miss: {}).",
                    pos.toShortString(), (packedIn >> 20) & 0xF, (packedIn >> 4) & 0xF, skyOut, blockOut, path,
                    level == null ? "null" : level.dimension().location(), worldVolumes.length,
                    lastWorldLightMiss());
        }
    }

    /**
     * The two getter types known here answer directly. Any other getter goes through the optional
     * resolver, and a missing resolver or one that throws yields null.
     */
    public static LevelLightEngine engineOf(BlockAndTintGetter getter) {
        if (getter instanceof ClientLevel level) {
            return level.getLightEngine();
        }
        if (getter instanceof RenderChunkRegion region) {
            return region.getLightEngine();
        }
        Function<BlockAndTintGetter, LevelLightEngine> resolver = bakeGetterEngineResolver;
        try {
            return resolver == null ? null : resolver.apply(getter);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The stashed light value at {@code pos} for the given engine, or -1 when none is stashed. */
    public static int sample(LevelLightEngine engine, BlockPos pos) {
        // When no engine has any stashed section, the method returns without taking the
        // synchronized map's lock.
        if (stashedSections == 0) return -1;
        ConcurrentHashMap<Long, DataLayer> sections = STASH.get(engine);
        if (sections == null || sections.isEmpty()) return -1;
        // The key is built from section coordinates in the same packed form that accept stores
        // under.
        DataLayer layer = sections.get(SectionPos.asLong(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getY()), SectionPos.blockToSectionCoord(pos.getZ())));
        if (layer == null) return -1;
        // Masking with 0xF gives the local coordinate inside the section, including for negative
        // positions. For example, x = -1 lies in section -1 at local x 15.
        return layer.get(pos.getX() & 0xF, pos.getY() & 0xF, pos.getZ() & 0xF);
    }
}
