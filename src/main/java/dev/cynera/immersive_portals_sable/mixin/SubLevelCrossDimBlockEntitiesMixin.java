/*
 * Wraps Sable's vanilla sub-level block-entity pass so each hull's block entities are drawn where
 * portals make them appear, not only at the hull's own pose. The wrapper first sorts the incoming
 * hulls against the dimension being rendered. Hulls recorded in another dimension are drawn at
 * their chained images, hulls straddling a keep plane are drawn with that plane gating them, and
 * the rest go to the stock draw, or to a plane-gated draw inside a portal pass. It then draws
 * residents housed in other loaded levels, ghost images, foreign images of housed hulls and, in a
 * pass, hulls projected through the pass portal. Every draw goes through one helper that tests a
 * per-block-entity predicate, points the dispatcher camera into hull coordinates and records draw
 * times. Those times, together with static throttle maps and a reason buffer, carry orphan
 * detection and probe logging across frames.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddle;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleDiagnostics;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleRender;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleState;
import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.cynera.immersive_portals_sable.transit.SubLevelHomeContainerSync;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.cynera.immersive_portals_sable.transit.SubLevelTransitAnchors;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.BlockEntityRenderDispatcherExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.FrontClipping;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.RenderStates;

@Pseudo
@Mixin(value = VanillaSubLevelRenderDispatcher.class, remap = false)
public abstract class SubLevelCrossDimBlockEntitiesMixin {

    /**
     * Draw distance of 512 blocks, kept squared so it can be compared with distanceSquared without
     * a square root; a pose 400 blocks away gives 160000, which is below 262144, so it is drawn.
     */
    @Unique
    private static final double MIC$MAX_DRAW_DISTANCE_SQ = 512.0 * 512.0;

    /**
     * Every gate compares a signed distance against this margin, so at 0.0 a block entity centred
     * exactly on a plane counts as on the kept or emerged side.
     */
    @Unique
    private static final double MIC$GATE_MARGIN = 0.0;

    // Probe log throttling: a per-key cooldown and a per-key line cap that
    // only applies while diagnostics are disabled.
    @Unique
    private static final Map<String, Long> MIC$PROBE_LAST = new HashMap<>();
    /**
     * The count is incremented on every allowed line, but it is only checked while diagnostics are
     * off, so turning diagnostics on lifts the cap without resetting it.
     */
    @Unique
    private static final Map<String, Integer> MIC$PROBE_COUNT = new HashMap<>();
    /**
     * Twelve lines per key, after which that key stays silent unless diagnostics are enabled.
     */
    @Unique
    private static final int MIC$PROBE_LINES_PER_KEY = 12;
    /**
     * Minimum gap in milliseconds between two lines with the same key; a refused call does not
     * move the timestamp.
     */
    @Unique
    private static final long MIC$PROBE_COOLDOWN_MS = 2000;

    // Reason text the gate callbacks append while a probed draw is
    // describing its per-block-entity verdicts.
    @Unique
    private static final StringBuilder MIC$GATE_WHY = new StringBuilder();
    /**
     * True only while one predicate test runs during a probed draw, so the gates pay for building
     * reason text only when it will be logged.
     */
    @Unique
    private static boolean MIC$GATE_DESCRIBE;

    // Orphan detection: when each kept-gated hull was first seen, and when
    // each (hull, block position) pair was last drawn by any path.
    @Unique
    private static final Map<UUID, Long> MIC$FIRST_SEEN = new HashMap<>();
    /**
     * Keyed by hull UUID, an "@" and the packed block position, so the same position on two hulls
     * is tracked separately.
     */
    @Unique
    private static final Map<String, Long> MIC$LAST_DRAWN = new HashMap<>();
    /**
     * Grace period in milliseconds, used both as the minimum hull age and as the longest allowed
     * gap since the last draw before a block entity counts as orphaned.
     */
    @Unique
    private static final long MIC$ORPHAN_MS = 1500;

    // Positions rescued at an emerge image during the current keep-gated
    // call; their draws are not recorded as real-pose draws.
    @Unique
    private static final Set<Long> MIC$RESCUED_IN_CALL = new HashSet<>();

    /**
     * Runs at the start of every block-entity pass so a clip plane left on by an earlier portal
     * draw cannot cut these draws.
     */
    @Unique
    private static void mic$dropStalePortalClip() {
        // Any failure here is swallowed, so a problem with the clipping state never stops the
        // block-entity pass that follows.
        try {
            // Clip plane 0 left enabled while no front clipping and no portal
            // pass is active is stale.
            if (!FrontClipping.isClippingEnabled && !PortalRendering.isRendering()) {
                GL11.glDisable(GL11.GL_CLIP_PLANE0);
            }
        } catch (Throwable ignored) {
        }
    }

    // Block-entity draw probe: at most one line per key every two seconds,
    // and at most a fixed number of lines per key unless diagnostics are on.
    @Unique
    private static boolean mic$probeAllowed(String key) {
        // With diagnostics on, the per-key cap is skipped and only the cooldown applies.
        boolean forced = SubLevelStraddleDiagnostics.isEnabled();
        if (!forced && MIC$PROBE_COUNT.getOrDefault(key, 0) >= MIC$PROBE_LINES_PER_KEY) {
            return false;
        }
        // Trace for a new key: the count is 0 and there is no timestamp, so the call records the
        // time, sets the count to 1 and returns true. A second call 500 ms later is refused by the
        // cooldown, and with diagnostics off the thirteenth allowed attempt is refused for good.
        long now = System.currentTimeMillis();
        Long last = MIC$PROBE_LAST.get(key);
        if (last != null && now - last < MIC$PROBE_COOLDOWN_MS) {
            return false;
        }
        // The timestamp and count change only on success, so a stream of refused calls does not
        // keep pushing the cooldown forward.
        MIC$PROBE_LAST.put(key, now);
        MIC$PROBE_COUNT.merge(key, 1, Integer::sum);
        return true;
    }

    @Unique
    private static void mic$probe(String key, String message, Object... args) {
        // Throttling is checked before the message is built, so refused probes cost only the map
        // lookups.
        if (!mic$probeAllowed(key)) return;
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] BE-PROBE " + message, args);
    }

    @WrapMethod(method = "renderBlockEntities", require = 0)
    private void mic$renderAppearanceBlockEntities(
        final Iterable<ClientSubLevel> subLevels,
        final SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        final double cameraX, final double cameraY, final double cameraZ, final float partialTick,
        final Operation<Void> original
    ) {
        // Runs before the enabled check, so the stale clip plane is dropped even when the
        // cross-portal draw is off.
        mic$dropStalePortalClip();
        // Refreshed once per pass, before any block entity is drawn, whether or not the
        // cross-portal draw is enabled.
        SubLevelForeignSkyLight.refreshSynthetic();
        // When the feature is off, every hull goes to the stock draw unchanged.
        if (!SubLevelStraddleRender.isEnabled()) {
            original.call(subLevels, renderer, cameraX, cameraY, cameraZ, partialTick);
            return;
        }
        try {
            // The pass portal is read only inside a pass; outside one it stays null, and every
            // later use of it sits behind an inPass check.
            final boolean inPass = PortalRendering.isRendering();
            final Portal passPortal = inPass ? PortalRendering.getRenderingPortal() : null;
            // Uses the dimension the player is really in, not whichever level a portal render has
            // made current.
            final ClientLevel viewerLevel = mic$trueViewerLevel();
            // Inside a portal pass the portal's destination dimension is being
            // rendered, otherwise the true viewer's dimension.
            final ResourceKey<Level> renderedDim = inPass
                ? (passPortal == null ? null : passPortal.getDestDim())
                : (viewerLevel == null ? null : viewerLevel.dimension());

            // Without a rendered dimension no hull can be sorted, so the stock draw gets all of
            // them.
            if (renderedDim == null) {
                original.call(subLevels, renderer, cameraX, cameraY, cameraZ, partialTick);
                return;
            }

            // Split the sub-levels: hulls living in another dimension are only
            // drawn through appearance paths, hulls straddling a portal of the
            // viewer's dimension are drawn keep-gated, the rest go to the stock
            // draw (or, in a pass, to the pass-plane gated draw).
            final List<ClientSubLevel> local = new ArrayList<>();
            final List<ClientSubLevel> straddling = new ArrayList<>(0);
            final Set<UUID> drawn = new HashSet<>();
            for (final ClientSubLevel subLevel : subLevels) {
                // A hull with a mesh handover in flight is not drawn this frame.
                if (SubLevelPortalTransitClient.isMeshHandoverPending(subLevel)) {
                    continue;
                }
                // A hull with no recorded dimension is treated as living in the rendered one. Keys
                // are compared by reference.
                final ResourceKey<Level> record = SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId());
                if (record != null && record != renderedDim) {
                    // mic$countBlockEntities returns -1 for hulls without vanilla chunked render
                    // data, so "> 0" both skips empty hulls and skips render data this mixin
                    // cannot walk.
                    if (!inPass && mic$countBlockEntities(subLevel) > 0) {
                        mic$reportOrphans(subLevel, "living in " + record.location() + " while " + renderedDim.location() + " is rendered");
                    }
                    if (mic$countBlockEntities(subLevel) > 0) {
                        mic$probe(subLevel.getUniqueId() + "-foreign-" + inPass,
                            "hull {} SKIPPED from the stock/straddle draw: it lives in {} but {} is being rendered (inPass={}) - only appearance paths can draw its {} block entit(ies).",
                            subLevel.getUniqueId(), record.location(), renderedDim.location(), inPass, mic$countBlockEntities(subLevel));
                    }
                    // Foreign images are drawn only outside a portal pass and only when a viewer
                    // level exists, because the chained-appearance lookup starts from the viewer's
                    // level.
                    if (!inPass && viewerLevel != null && mic$countBlockEntities(subLevel) > 0) {
                        // Draw its block entities at their images through the
                        // portal chain into the rendered dimension.
                        mic$renderForeignHullBlockEntities(
                            subLevel, record, renderedDim, viewerLevel, renderer,
                            cameraX, cameraY, cameraZ, partialTick);
                    }
                    continue;
                }
                // Hulls recorded here are skipped by the resident collection below, so nothing
                // from the given list is drawn a second time. Foreign hulls are not recorded, so a
                // container holding them can still report them to a resident search for their own
                // dimension.
                drawn.add(subLevel.getUniqueId());
                // Only outside a pass can a hull become a keep-gated straddler; inside a pass the
                // same hull falls through to the local list and is gated by the pass plane
                // instead.
                if (!inPass && subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData
                        && !SubLevelGhostCollision.pickKeepPlanes(subLevel).isEmpty()) {
                    // A resident straddling a portal of its own dimension: its
                    // block entities are drawn keep-gated at the real pose.
                    straddling.add(subLevel);
                    continue;
                }
                local.add(subLevel);
            }

            // This loop only logs, and each probe has its own key, so the doorway, straddle and
            // orphan lines throttle independently.
            for (final ClientSubLevel subLevel : straddling) {
                if (mic$countBlockEntities(subLevel) > 0) {
                    mic$reportOrphans(subLevel, "straddling in the viewer's own dimension");
                }
                if (mic$countBlockEntities(subLevel) > 0) {
                    final StringBuilder doorways = new StringBuilder();
                    for (final SubLevelGhostCollision.Doorway doorway : SubLevelGhostCollision.straddledDoorways(subLevel)) {
                        final Portal portal = doorway.portal();
                        // Each doorway is shown by the first eight characters of its portal UUID
                        // plus origin and destination, joined with "; ".
                        doorways.append(doorways.isEmpty() ? "" : "; ")
                            .append(portal.getUUID().toString(), 0, 8)
                            .append(String.format(Locale.ROOT, " at (%.1f, %.1f, %.1f) -> %s",
                                portal.getOriginPos().x, portal.getOriginPos().y, portal.getOriginPos().z,
                                portal.getDestDim().location()));
                    }
                    mic$probe(subLevel.getUniqueId() + "-doorways",
                        "hull {} straddles doorway(s): {}", subLevel.getUniqueId(), doorways.isEmpty() ? "none" : doorways.toString());
                }
                if (mic$countBlockEntities(subLevel) > 0) {
                    mic$probe(subLevel.getUniqueId() + "-straddle",
                        "hull {} STRADDLING with {} block entit(ies) (planes={}, ghosts={}) in {}; viewer in {} - stock draw skipped; kept-gate + ghost images own them now.",
                        subLevel.getUniqueId(), mic$countBlockEntities(subLevel),
                        SubLevelGhostCollision.pickKeepPlanes(subLevel).size(), SubLevelGhostCollision.pickGhosts(subLevel, viewerLevel).size(),
                        renderedDim.location(), viewerLevel == null ? "?" : viewerLevel.dimension().location());
                }
            }

            // Outside a pass the stock draw receives only the local list, which leaves out foreign
            // hulls, straddlers and hulls mid-handover.
            if (!inPass) {
                original.call(local, renderer, cameraX, cameraY, cameraZ, partialTick);
            } else {
                // In a portal pass only the part beyond the pass portal's
                // destination plane is drawn.
                for (final ClientSubLevel subLevel : local) {
                    // Hulls whose anchored entry side forbids this pass get no in-pass draw at
                    // all.
                    if (SubLevelTransitAnchors.blocksPassDraw(subLevel, passPortal)) {
                        continue;
                    }
                    mic$renderPassPlaneGatedBlockEntities(subLevel, passPortal, renderer, cameraX, cameraY, cameraZ,
                        partialTick, "in-pass local via " + passPortal.getUUID().toString().substring(0, 8));
                }
            }
            // Straddlers are drawn after the stock draw, keep-gated at their real pose with orphan
            // rescue.
            for (final ClientSubLevel subLevel : straddling) {
                mic$renderKeptBlockEntities(subLevel, renderer, cameraX, cameraY, cameraZ, partialTick);
            }

            // ---- residents of the rendered dimension housed in other loaded
            // levels' containers, within draw distance
            final List<ClientSubLevel> extra = new ArrayList<>(0);
            // The shared drawn set stops a hull from the given list, or one already visited
            // through another housing level, from being drawn twice.
            mic$collectResidents(renderedDim, viewerLevel, drawn, subLevel -> {
                if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData)) return;
                if (SubLevelPortalTransitClient.isMeshHandoverPending(subLevel)) return;
                if (inPass && SubLevelTransitAnchors.blocksPassDraw(subLevel, passPortal)) {
                    return;
                }
                final Pose3dc pose = subLevel.renderPose(partialTick);
                // In a pass, distance is measured from the pass portal's destination point,
                // because that is where the viewer looks through; outside a pass it is measured
                // from the camera.
                final double distanceSq = inPass
                    ? pose.position().distanceSquared(passPortal.getDestPos().x, passPortal.getDestPos().y, passPortal.getDestPos().z)
                    : pose.position().distanceSquared(cameraX, cameraY, cameraZ);
                if (distanceSq < MIC$MAX_DRAW_DISTANCE_SQ) {
                    extra.add(subLevel);
                }
            });
            // Outside a pass the residents get the stock draw; inside one they get the pass-plane
            // gate, the same as local hulls.
            if (!extra.isEmpty() && !inPass) {
                original.call(extra, renderer, cameraX, cameraY, cameraZ, partialTick);
            }
            if (!extra.isEmpty() && inPass) {
                for (final ClientSubLevel subLevel : extra) {
                    mic$renderPassPlaneGatedBlockEntities(subLevel, passPortal, renderer, cameraX, cameraY, cameraZ,
                        partialTick, "in-pass resident via " + passPortal.getUUID().toString().substring(0, 8));
                }
            }

            // Ghost images and foreign images of housed hulls are drawn only outside a pass. The
            // in-pass case is handled by the projection further down.
            if (!inPass) {
                // ---- ghost images of the given sub-levels through the portals
                // they straddle
                final Set<UUID> ghostDrawn = new HashSet<>();
                // This walks the whole original list, including foreign hulls and straddlers, so
                // every hull that has ghosts gets its images drawn. ghostDrawn then keeps the
                // housed-level loop from drawing them again.
                for (final ClientSubLevel subLevel : subLevels) {
                    ghostDrawn.add(subLevel.getUniqueId());
                    if (SubLevelPortalTransitClient.isMeshHandoverPending(subLevel)) continue;
                    mic$renderGhostBlockEntities(subLevel, viewerLevel, renderer, cameraX, cameraY, cameraZ, partialTick);
                }
                // Hulls housed in the containers of the other levels around the
                // viewer: their ghost images, and their foreign-dimension images
                // when they live outside the rendered dimension.
                if (viewerLevel != null && SubLevelHomeContainerSync.enabled()) {
                    // The viewer's own level is skipped because its hulls were already handled
                    // through the given list.
                    for (final Level housing : SubLevelClientDimensions.loadedLevelsAround(viewerLevel)) {
                        if (housing == viewerLevel) continue;
                        if (SubLevelContainer.getContainer(housing)
                            instanceof final ClientSubLevelContainer housingContainer) {
                            for (final ClientSubLevel housed : housingContainer.getAllSubLevels()) {
                                // ghostDrawn.add both tests and marks, so a hull housed in several
                                // levels is imaged once per frame.
                                if (housed.isRemoved() || !ghostDrawn.add(housed.getUniqueId())) continue;
                                if (SubLevelPortalTransitClient.isMeshHandoverPending(housed)) continue;
                                mic$renderGhostBlockEntities(housed, viewerLevel, renderer, cameraX, cameraY, cameraZ, partialTick);
                                // A housed hull with no recorded dimension is taken to live in the
                                // dimension of the level that houses it.
                                final ResourceKey<Level> housedDim = Objects.requireNonNullElse(SubLevelClientDimensions.dimensionOf(housed.getUniqueId()), housing.dimension());
                                // Unlike the first loop, this path logs orphans and draws foreign
                                // images in one guarded step.
                                if (housedDim != renderedDim && mic$countBlockEntities(housed) > 0) {
                                    mic$reportOrphans(housed, "housed in " + housing.dimension().location() + "'s container while " + renderedDim.location() + " is rendered");
                                    mic$renderForeignHullBlockEntities(
                                        housed, housedDim, renderedDim, viewerLevel, renderer,
                                        cameraX, cameraY, cameraZ, partialTick);
                                }
                            }
                        }
                    }
                }
            }

            // Hulls of the pass portal's origin dimension that span its plane also need to be seen
            // on the far side, so their block entities are drawn at the mapped pose.
            if (inPass && passPortal != null && passPortal.level() != null) {
                // ---- residents of the portal's origin dimension that straddle
                // the pass portal get their block entities projected through it.
                final ResourceKey<Level> originDim = passPortal.level().dimension();
                // A fresh set is used here, so hulls already drawn earlier in the frame are still
                // visited for projection; the set only stops a hull housed in several levels from
                // being projected twice.
                final Set<UUID> projected = new HashSet<>();
                mic$collectResidents(originDim, viewerLevel, projected, subLevel -> {
                    final SubLevelRenderData renderData = subLevel.getRenderData();
                    if (!(renderData instanceof VanillaChunkedSubLevelRenderData chunked)) return;
                    final boolean carries = mic$countBlockEntities(subLevel) > 0;
                    final Pose3dc renderPose = subLevel.renderPose(partialTick);
                    // Only hulls spanning the pass portal's plane are projected.
                    if (!SubLevelStraddle.straddlesIgnoringFace(subLevel, renderPose, passPortal)) {
                        if (carries) {
                            mic$probe(subLevel.getUniqueId() + "-inpass-nostraddle",
                                "hull {} NOT projected into the pass of portal {}: it does not span that portal's plane - its {} block entit(ies) get no through-portal draw here.",
                                subLevel.getUniqueId(), passPortal.getUUID(), mic$countBlockEntities(subLevel));
                        }
                        return;
                    }
                    if (SubLevelTransitAnchors.blocksPassDraw(subLevel, passPortal)) {
                        if (carries) {
                            mic$probe(subLevel.getUniqueId() + "-inpass-blocked",
                                "hull {} BLOCKED from the pass of portal {} by the anchored entry side (this face would show the half that only exists at the origin frame) - its {} block entit(ies) get no through-portal draw here.",
                                subLevel.getUniqueId(), passPortal.getUUID(), mic$countBlockEntities(subLevel));
                        }
                        return;
                    }
                    // The render pose carried into the portal's destination frame; every image in
                    // the predicate below is measured from it.
                    final Pose3d mapped = SubLevelStraddle.mapThroughPortal(renderPose, passPortal);
                    // Gate direction: the keep direction recorded at the
                    // destination, or else the portal's exit direction.
                    final Vec3 exit = passPortal.transformLocalVecNonScale(passPortal.getNormal().scale(-1.0));
                    final Vec3 recorded = SubLevelTransitAnchors.keepDirectionAt(
                        subLevel, passPortal.getDestDim(), passPortal.getDestPos(), exit);
                    final Vec3 gate = recorded != null ? recorded : exit;
                    final Vec3 anchor = passPortal.getDestPos();
                    // The push and pop sit in try/finally so the state stack stays balanced even
                    // when a renderer throws.
                    SubLevelStraddleState.push(subLevel, mapped, passPortal);
                    try {
                        mic$renderHullBlockEntities(subLevel, chunked, renderer, cameraX, cameraY, cameraZ, partialTick,
                            blockEntity -> {
                                // Only images that have emerged past the
                                // destination plane are drawn.
                                final Vec3 image = mapped.transformPosition(Vec3.atCenterOf(blockEntity.getBlockPos()));
                                // Signed distance of the image from the destination point along
                                // the gate. With the anchor at (8, 64, 5) and the gate (1, 0, 0),
                                // an image at x = 10 gives 2.0 and is drawn, while one at x = 7
                                // gives -1.0 and is refused.
                                final double support = (image.x - anchor.x) * gate.x
                                    + (image.y - anchor.y) * gate.y
                                    + (image.z - anchor.z) * gate.z;
                                if (MIC$GATE_DESCRIBE) {
                                    MIC$GATE_WHY.append(String.format(Locale.ROOT,
                                        "emerge support %.2f, gate (%.2f, %.2f, %.2f), anchored %s",
                                        support, gate.x, gate.y, gate.z, recorded != null));
                                }
                                return support >= MIC$GATE_MARGIN;
                            },
                            "in-pass projection via " + passPortal.getUUID().toString().substring(0, 8));
                    } finally {
                        SubLevelStraddleState.pop();
                    }
                });
            }
        } catch (final Throwable t) {
            // Any failure turns the feature off through disableAfterError, and the rest of this
            // frame's cross-portal draws are skipped.
            SubLevelStraddleRender.disableAfterError("rendering sub-level block entities across portals", t);
        }
    }

    /**
     * Walks the sub-level containers of the viewer's level and every other loaded client level,
     * and hands each live, not-yet-seen hull that lives in the given dimension to the action.
     */
    @Unique
    private static void mic$collectResidents(
        final ResourceKey<Level> dimension,
        final ClientLevel viewerLevel,
        final Set<UUID> drawn,
        final Consumer<ClientSubLevel> action
    ) {
        // The viewer's level goes first so its containers are walked before those of other levels.
        final List<ClientLevel> housings = new ArrayList<>(2);
        if (viewerLevel != null) housings.add(viewerLevel);
        // Every other loaded client level may house residents of the dimension.
        for (final ResourceKey<Level> loaded : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
            // Skips the viewer's dimension, which was already added above.
            if (viewerLevel != null && loaded == viewerLevel.dimension()) continue;
            final ClientLevel level = ClientWorldLoader.getWorld(loaded);
            if (level != null) housings.add(level);
        }
        for (final ClientLevel housing : housings) {
            if (SubLevelContainer.getContainer(housing)
                instanceof final ClientSubLevelContainer container) {
                for (final ClientSubLevel subLevel : container.getAllSubLevels()) {
                    // drawn.add marks the hull as a side effect, so the caller's set also learns
                    // about every hull visited here, including ones the dimension filter then
                    // drops.
                    if (subLevel.isRemoved() || !drawn.add(subLevel.getUniqueId())) continue;
                    // Hulls with no recorded dimension count as living where they are housed.
                    if (Objects.requireNonNullElse(SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId()), housing.dimension()) != dimension) continue;
                    action.accept(subLevel);
                }
            }
        }
    }

    /**
     * Draws the hull's block entities at each ghost image through the portals
     * it straddles, keeping only those on the emerged side of the gate.
     */
    @Unique
    private static void mic$renderGhostBlockEntities(
        final ClientSubLevel subLevel,
        final ClientLevel renderedLevel,
        final SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        final double cameraX, final double cameraY, final double cameraZ,
        final float partialTick
    ) {
        // A removed hull or one without vanilla chunked render data has no sections to walk, so it
        // is skipped.
        if (subLevel.isRemoved() || !(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) return;
        final List<SubLevelGhostCollision.PickGhost> ghosts = SubLevelGhostCollision.pickGhosts(subLevel, renderedLevel);
        if (ghosts.isEmpty()) return;
        final Pose3dc base = subLevel.renderPose(partialTick);
        for (final SubLevelGhostCollision.PickGhost ghost : ghosts) {
            // Each ghost maps the same base pose, and images past draw distance are skipped one by
            // one rather than the whole hull at once.
            final Pose3d mapped = ghost.mapPose(base);
            if (mapped.position().distanceSquared(cameraX, cameraY, cameraZ) >= MIC$MAX_DRAW_DISTANCE_SQ) {
                continue;
            }
            // The state stack holds the hull, the mapped pose and the portal for the length of
            // this image's draw.
            SubLevelStraddleState.push(subLevel, mapped, ghost.viaPortal());
            try {
                mic$renderHullBlockEntities(subLevel, chunked, renderer, cameraX, cameraY, cameraZ, partialTick,
                    blockEntity -> mic$onEmergedSide(blockEntity, mapped, ghost, cameraX, cameraY, cameraZ), "ghost image");
            } finally {
                SubLevelStraddleState.pop();
            }
        }
    }

    /**
     * Draws a straddling hull's block entities at their real pose, dropping
     * those cut away by a keep plane. Block entities that are cut away and
     * have not been drawn by any path for too long are drawn at the nearest
     * emerge image instead.
     */
    @Unique
    private static void mic$renderKeptBlockEntities(
        final ClientSubLevel subLevel,
        final SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        final double cameraX, final double cameraY, final double cameraZ,
        final float partialTick
    ) {
        // The keep planes are read again here, and an empty result just keeps every block entity.
        if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) return;
        final List<SubLevelGhostCollision.PickPlane> planes = SubLevelGhostCollision.pickKeepPlanes(subLevel);
        final Pose3dc pose = subLevel.renderPose(partialTick);
        // putIfAbsent keeps the time of the first keep-gated draw, and the orphan grace is
        // measured from that time.
        MIC$FIRST_SEEN.putIfAbsent(subLevel.getUniqueId(), System.currentTimeMillis());
        // Cleared at the start and the end, so rescued positions from an earlier call can never
        // block draw recording for other hulls.
        MIC$RESCUED_IN_CALL.clear();
        final ClientLevel viewer = mic$trueViewerLevel();
        // Emerge images are computed only when a viewer exists and the hull carries block
        // entities, because they are needed only to rescue orphans. Without them no rescue
        // happens.
        final List<SubLevelStraddle.ChainedAppearance> emergeImages = viewer != null && mic$countBlockEntities(subLevel) > 0
            ? SubLevelStraddle.chainedAppearances(subLevel, pose, Objects.requireNonNullElse(SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId()), viewer.dimension()), viewer.dimension(), mic$loadedLevels(viewer))
            : List.of();
        final Set<Long> deferredToImage = new HashSet<>(0);
        mic$renderHullBlockEntities(subLevel, chunked, renderer, cameraX, cameraY, cameraZ, partialTick,
            blockEntity -> {
                // Block centres are taken into world space with the interpolated pose, so the test
                // uses the same point the draw uses.
                final Vec3 location = pose.transformPosition(Vec3.atCenterOf(blockEntity.getBlockPos()));
                boolean kept = true;
                // One plane inside its aperture is enough to cut a block entity, and later planes
                // cannot restore it.
                for (final SubLevelGhostCollision.PickPlane plane : planes) {
                    // Signed distance along the keep direction. With the plane point at x = 0 and
                    // keep (1, 0, 0), a centre at x = -0.5 gives -0.5 and is cut if it lies in the
                    // aperture, while one at x = 1.5 is kept.
                    final double support = (location.x - plane.point().x) * plane.keep().x
                        + (location.y - plane.point().y) * plane.keep().y
                        + (location.z - plane.point().z) * plane.keep().z;
                    final boolean inAperture = plane.withinAperture(location, MIC$GATE_MARGIN);
                    if (MIC$GATE_DESCRIBE) {
                        MIC$GATE_WHY.append(MIC$GATE_WHY.isEmpty() ? "" : " / ")
                            .append(String.format(Locale.ROOT, "support %.2f, inAperture %s", support, inAperture));
                    }
                    if (support < MIC$GATE_MARGIN && inAperture) kept = false;
                    final double cameraSupport = (cameraX - plane.point().x) * plane.keep().x
                        + (cameraY - plane.point().y) * plane.keep().y
                        + (cameraZ - plane.point().z) * plane.keep().z;
                    // Even on the kept side, a block entity within 0.7 of the plane is dropped
                    // when the camera stands behind the plane.
                    if (inAperture && mic$hiddenFromFarSide(support, cameraSupport)) kept = false;
                }
                // Cut away and drawn by no path: defer it to an emerge image.
                if (!kept && !emergeImages.isEmpty() && mic$isOrphaned(subLevel, blockEntity)) {
                    // Adding the position to the rescued set stops its rescue draw from refreshing
                    // the last-drawn time. The block entity therefore stays orphaned, and keeps
                    // being rescued on later frames, until some other path draws it.
                    MIC$RESCUED_IN_CALL.add(blockEntity.getBlockPos().asLong());
                    deferredToImage.add(blockEntity.getBlockPos().asLong());
                    mic$probe(subLevel.getUniqueId() + "-rescue",
                        "hull {}: block entity {} drawn by no path - rescuing at its emerge image (where the far mesh is), never its cut-away real pose.",
                        subLevel.getUniqueId(), blockEntity.getBlockPos().toShortString());
                }
                // A rescued block entity still returns false here, so it is never drawn at its
                // cut-away real pose.
                return kept;
            },
            "real pose, keep-gated");
        // The rescue draw runs after the keep-gated pass, while the rescued set is still filled,
        // so that pass is also left out of orphan recording.
        if (!deferredToImage.isEmpty()) {
            mic$drawOrphansAtEmergeImage(subLevel, chunked, emergeImages, deferredToImage,
                renderer, cameraX, cameraY, cameraZ, partialTick);
        }
        MIC$RESCUED_IN_CALL.clear();
    }

    /**
     * Draws the given block positions at the emerge image nearest to the
     * camera, if one lies within draw distance.
     */
    @Unique
    private static void mic$drawOrphansAtEmergeImage(
        final ClientSubLevel subLevel,
        final VanillaChunkedSubLevelRenderData chunked,
        final List<SubLevelStraddle.ChainedAppearance> emergeImages,
        final Set<Long> positions,
        final SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        final double cameraX, final double cameraY, final double cameraZ,
        final float partialTick
    ) {
        // nearestSq starts at the draw distance, so only images closer than 512 blocks can win.
        // With images at squared distances 90000 and 40000, the second is chosen.
        SubLevelStraddle.ChainedAppearance nearest = null;
        double nearestSq = MIC$MAX_DRAW_DISTANCE_SQ;
        for (final SubLevelStraddle.ChainedAppearance appearance : emergeImages) {
            final double distanceSq = appearance.pose().position().distanceSquared(cameraX, cameraY, cameraZ);
            if (distanceSq < nearestSq) {
                nearestSq = distanceSq;
                nearest = appearance;
            }
        }
        // With no image in range the deferred block entities are not drawn this frame.
        if (nearest == null) return;
        SubLevelStraddleState.push(subLevel, nearest.pose(), nearest.viaPortal());
        try {
            // Only the deferred positions pass, so the rest of the hull is not drawn twice at the
            // image.
            mic$renderHullBlockEntities(subLevel, chunked, renderer, cameraX, cameraY, cameraZ, partialTick,
                blockEntity -> positions.contains(blockEntity.getBlockPos().asLong()),
                "orphan rescue image");
        } finally {
            SubLevelStraddleState.pop();
        }
    }

    /**
     * Block entities of a hull living in another dimension, drawn at each of
     * its chained appearances in the rendered dimension, gated by the keep
     * direction at the portal they come through.
     */
    @Unique
    private static void mic$renderForeignHullBlockEntities(
        final ClientSubLevel subLevel,
        final ResourceKey<Level> physicalDim,
        final ResourceKey<Level> renderedDim,
        final ClientLevel viewerLevel,
        final SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        final double cameraX, final double cameraY, final double cameraZ,
        final float partialTick
    ) {
        // The base pose is mapped into the rendered dimension through the portal chain that runs
        // across the loaded levels.
        if (subLevel.isRemoved() || !(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) return;
        final Pose3dc base = subLevel.renderPose(partialTick);
        final List<SubLevelStraddle.ChainedAppearance> appearances = SubLevelStraddle.chainedAppearances(subLevel, base, physicalDim, renderedDim, mic$loadedLevels(viewerLevel));
        for (final SubLevelStraddle.ChainedAppearance appearance : appearances) {
            final Pose3d mapped = appearance.pose();
            // Each appearance is range-checked on its own, so a far image is skipped while a near
            // one of the same hull is still drawn.
            if (mapped.position().distanceSquared(cameraX, cameraY, cameraZ) >= MIC$MAX_DRAW_DISTANCE_SQ) {
                continue;
            }
            final Portal viaPortal = appearance.viaPortal();
            // The keep direction is resolved once per appearance and shared by every block entity
            // the predicate tests.
            final Vec3 keep = mic$chainedKeepDirection(subLevel, viaPortal);
            final Vec3 anchor = viaPortal.getOriginPos();
            SubLevelStraddleState.push(subLevel, mapped, viaPortal);
            try {
                mic$renderHullBlockEntities(subLevel, chunked, renderer, cameraX, cameraY, cameraZ, partialTick,
                    blockEntity -> {
                        final Vec3 image = mapped.transformPosition(Vec3.atCenterOf(blockEntity.getBlockPos()));
                        final double support = (image.x - anchor.x) * keep.x
                            + (image.y - anchor.y) * keep.y
                            + (image.z - anchor.z) * keep.z;
                        // The camera's signed distance decides whether block entities close to the
                        // plane are hidden from a viewer standing behind it.
                        final double cameraSupport = (cameraX - anchor.x) * keep.x
                            + (cameraY - anchor.y) * keep.y
                            + (cameraZ - anchor.z) * keep.z;
                        if (MIC$GATE_DESCRIBE) {
                            MIC$GATE_WHY.append(String.format(Locale.ROOT,
                                "foreign-image support %.2f, keep (%.2f, %.2f, %.2f), %d hop(s)",
                                support, keep.x, keep.y, keep.z, appearance.hops()));
                        }
                        // The image must be on the kept side, and not close to the plane while the
                        // camera is behind it.
                        return support >= MIC$GATE_MARGIN
                            && !mic$hiddenFromFarSide(support, cameraSupport);
                    },
                    "foreign-dimension image");
            } finally {
                SubLevelStraddleState.pop();
            }
        }
    }

    /**
     * The keep direction at a chained appearance's portal: the direction
     * recorded there by the transit if any, otherwise the portal normal,
     * flipped when the hull's pivot maps to the normal's side.
     */
    @Unique
    private static Vec3 mic$chainedKeepDirection(final ClientSubLevel subLevel, final Portal viaPortal) {
        // A portal without a level cannot be looked up for a recorded direction, so the fallback
        // is used.
        final Level portalLevel = viaPortal.level();
        if (portalLevel != null) {
            final Vec3 recorded = SubLevelTransitAnchors.keepDirectionAt(subLevel, portalLevel.dimension(),
                viaPortal.getOriginPos(), viaPortal.getNormal());
            if (recorded != null) {
                return recorded;
            }
        }
        // The fallback uses the logical pose, not the interpolated one. Trace: normal (0, 0, 1),
        // and the inverse-mapped pivot sits 3 blocks along it from the origin, so side = 3 > 0 and
        // (0, 0, -1) is returned; a pivot 3 blocks behind the plane returns the normal unchanged.
        final Vector3dc pivot = subLevel.logicalPose().position();
        final Vec3 mappedPivot = viaPortal.inverseTransformPoint(new Vec3(pivot.x(), pivot.y(), pivot.z()));
        final Vec3 normal = viaPortal.getNormal();
        final double side = normal.dot(mappedPivot.subtract(viaPortal.getOriginPos()));
        return side > 0.0 ? normal.scale(-1.0) : normal;
    }

    /**
     * The viewer's level followed by every other loaded client level.
     */
    @Unique
    private static List<Level> mic$loadedLevels(final ClientLevel viewerLevel) {
        // viewerLevel must be non-null, because its dimension is read below; both callers check
        // this before calling.
        final List<Level> levels = new ArrayList<>(2);
        levels.add(viewerLevel);
        // Iterates a copy of the key set, so loading or unloading a level during the walk cannot
        // break the loop.
        for (final ResourceKey<Level> loaded : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())) {
            if (loaded == viewerLevel.dimension()) continue;
            final ClientLevel level = ClientWorldLoader.getWorld(loaded);
            if (level != null) levels.add(level);
        }
        return levels;
    }

    /**
     * Draws a resident's block entities during a portal pass, keeping only
     * those on the content side of the pass portal's destination plane.
     */
    @Unique
    private static void mic$renderPassPlaneGatedBlockEntities(
        final ClientSubLevel resident,
        final Portal passPortal,
        final SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        final double cameraX, final double cameraY, final double cameraZ,
        final float partialTick,
        final String label
    ) {
        if (!(resident.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) return;
        // Each block-entity centre is measured from the destination point along the content
        // direction, and only centres with a signed distance of at least the margin are drawn.
        final Vec3 passContentDir = passPortal.getContentDirection();
        final Vec3 passDestPos = passPortal.getDestPos();
        final Pose3dc residentPose = resident.renderPose(partialTick);
        mic$renderHullBlockEntities(resident, chunked, renderer, cameraX, cameraY, cameraZ, partialTick,
            blockEntity -> {
                // The centre is built by hand as the block corner plus 0.5 on each axis, which is
                // the same point Vec3.atCenterOf gives the other gates.
                final Vector3d world = residentPose.transformPosition(new Vector3d(
                    blockEntity.getBlockPos().getX() + 0.5,
                    blockEntity.getBlockPos().getY() + 0.5,
                    blockEntity.getBlockPos().getZ() + 0.5
                ));
                final double support = (world.x - passDestPos.x) * passContentDir.x
                    + (world.y - passDestPos.y) * passContentDir.y
                    + (world.z - passDestPos.z) * passContentDir.z;
                if (MIC$GATE_DESCRIBE) {
                    MIC$GATE_WHY.append(String.format(Locale.ROOT,
                        "pass-plane support %.2f",
                        support));
                }
                return support >= MIC$GATE_MARGIN;
            },
            label);
    }

    @Unique
    private static void mic$renderHullBlockEntities(
        final ClientSubLevel subLevel,
        final VanillaChunkedSubLevelRenderData chunked,
        final SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        final double cameraX, final double cameraY, final double cameraZ, final float partialTick,
        final Predicate<BlockEntity> keep
    ) {
        // Callers without a label are logged under "unlabelled", which then shares a single probe
        // key per hull.
        mic$renderHullBlockEntities(subLevel, chunked, renderer, cameraX, cameraY, cameraZ, partialTick, keep, "unlabelled");
    }

    @Unique
    private static void mic$renderHullBlockEntities(
        final ClientSubLevel subLevel,
        final VanillaChunkedSubLevelRenderData chunked,
        final SubLevelRenderDispatcher.BlockEntityRenderer renderer,
        final double cameraX, final double cameraY, final double cameraZ, final float partialTick,
        final Predicate<BlockEntity> keep,
        final String label
    ) {
        // The rotation point comes from the pose without a partial tick, and it is both added back
        // onto the local camera and handed to the renderer.
        final Vector3dc rotationPoint = subLevel.renderPose().rotationPoint();
        // Inverting the hull's camera-relative transformation and applying it to the origin gives
        // the camera position in hull-local space, measured from the rotation point.
        final Matrix4f transformation = chunked.getTransformation(cameraX, cameraY, cameraZ, new Matrix4f());
        final Vector3f cameraLocal = new Matrix4f(transformation).invert()
            .transformPosition(new Vector3f());
        // The block entity dispatcher sees the camera in the hull's own
        // coordinates while these block entities are drawn; reset afterwards.
        final BlockEntityRenderDispatcherExtension dispatcher =
            (BlockEntityRenderDispatcherExtension) renderer.getBlockEntityRenderDispatcher();
        // The dispatcher is given the camera in hull coordinates, presumably so its distance
        // checks are made against the hull's own block positions.
        dispatcher.sable$setCameraPosition(new Vec3(
            cameraLocal.x() + rotationPoint.x(),
            cameraLocal.y() + rotationPoint.y(),
            cameraLocal.z() + rotationPoint.z()
        ));
        try {
            final PoseStack poseStack = new PoseStack();
            poseStack.mulPose(transformation);
            int sections = 0;
            int found = 0;
            int drawn = 0;
            // Probing is decided once per call, so a single log line covers every section of this
            // draw.
            final boolean probing = mic$countBlockEntities(subLevel) > 0
                && mic$probeAllowed(subLevel.getUniqueId() + "-draw-" + label);
            final StringBuilder verdicts = probing ? new StringBuilder() : null;
            for (final SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
                sections++;
                // Block entities come from each section's compiled data, so a section that has not
                // compiled yet contributes none.
                final List<BlockEntity> blockEntities = section.getCompiled().getRenderableBlockEntities();
                if (blockEntities.isEmpty()) {
                    continue;
                }
                found += blockEntities.size();
                List<BlockEntity> gated = null;
                for (final BlockEntity blockEntity : blockEntities) {
                    // The reason buffer is cleared and the describe flag is raised only around one
                    // test, so each verdict carries only its own reasons and gates called
                    // elsewhere write nothing.
                    MIC$GATE_WHY.setLength(0);
                    MIC$GATE_DESCRIBE = probing;
                    final boolean pass = keep.test(blockEntity);
                    MIC$GATE_DESCRIBE = false;
                    if (verdicts != null) {
                        verdicts.append(verdicts.isEmpty() ? "" : "; ")
                            .append(blockEntity.getBlockPos().toShortString())
                            .append(pass ? "=DRAWN" : "=refused")
                            .append(MIC$GATE_WHY.isEmpty() ? "" : " (" + MIC$GATE_WHY + ")");
                    }
                    if (!pass) continue;
                    // The list is created only when the first block entity passes, so sections
                    // with nothing to draw allocate nothing.
                    if (gated == null) gated = new ArrayList<>(blockEntities.size());
                    gated.add(blockEntity);
                }
                if (gated != null) {
                    drawn += gated.size();
                    // Record the draws for orphan detection; positions rescued
                    // in the current keep-gated call are not recorded.
                    final long now = System.currentTimeMillis();
                    for (final BlockEntity blockEntity : gated) {
                        if (MIC$RESCUED_IN_CALL.contains(blockEntity.getBlockPos().asLong())) continue;
                        MIC$LAST_DRAWN.put(subLevel.getUniqueId() + "@" + blockEntity.getBlockPos().asLong(), now);
                    }
                    // Drawing happens section by section, with a fresh pose stack that holds only
                    // the hull transformation.
                    renderer.renderBlockEntities(gated, poseStack, partialTick,
                        rotationPoint.x(), rotationPoint.y(), rotationPoint.z());
                }
            }
            if (probing) {
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] BE-PROBE draw [{}] hull {}: {} section(s), {} renderable BE(s), {} passed the gate. Per-BE: {}",
                    label, subLevel.getUniqueId(), sections, found, drawn, verdicts == null ? "n/a" : verdicts.toString());
            }
        } finally {
            // The camera override is cleared in finally, so a failed draw cannot leave later
            // block-entity draws using hull coordinates.
            dispatcher.sable$setCameraPosition(null);
        }
    }

    /**
     * A block entity is orphaned once its hull was first seen at least the
     * orphan grace ago and the block entity has not been drawn by any path
     * within that grace.
     */
    @Unique
    private static boolean mic$isOrphaned(final ClientSubLevel subLevel, final BlockEntity blockEntity) {
        // Trace: a hull first seen 2000 ms ago with this block entity last drawn 1600 ms ago is
        // orphaned; a hull first seen 1000 ms ago never is. The age check rejects under 1500 ms,
        // while the draw check needs strictly more than 1500 ms.
        final long now = System.currentTimeMillis();
        final Long firstSeen = MIC$FIRST_SEEN.get(subLevel.getUniqueId());
        // Hulls never passed through the keep-gated draw have no first-seen time, so nothing on
        // them is ever orphaned.
        if (firstSeen == null || now - firstSeen < MIC$ORPHAN_MS) return false;
        final Long last = MIC$LAST_DRAWN.get(subLevel.getUniqueId() + "@" + blockEntity.getBlockPos().asLong());
        return last == null || now - last > MIC$ORPHAN_MS;
    }

    /**
     * Logs the hull's orphaned block entities, throttled through the probe.
     */
    @Unique
    private static void mic$reportOrphans(final ClientSubLevel subLevel, final String cause) {
        // Hulls without vanilla chunked render data cannot be walked and report nothing.
        if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) return;
        final long now = System.currentTimeMillis();
        StringBuilder orphans = null;
        int total = 0;
        int count = 0;
        for (final SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
            for (final BlockEntity blockEntity : section.getCompiled().getRenderableBlockEntities()) {
                total++;
                if (!mic$isOrphaned(subLevel, blockEntity)) continue;
                // The last-drawn time is read again only to tell "never drawn" apart from how long
                // ago the draw was.
                final Long last = MIC$LAST_DRAWN.get(subLevel.getUniqueId() + "@" + blockEntity.getBlockPos().asLong());
                if (orphans == null) orphans = new StringBuilder();
                count++;
                orphans.append(orphans.isEmpty() ? "" : "; ").append(blockEntity.getBlockPos().toShortString())
                    .append(last == null ? " (never drawn)" : " (last drawn " + (now - last) + "ms ago)");
            }
        }
        // Nothing is logged when every block entity was drawn recently, and the line is throttled
        // under a per-hull orphan key.
        if (orphans != null) {
            mic$probe(subLevel.getUniqueId() + "-orphan",
                "ORPHANED BLOCK ENTITIES on hull {} ({}): {} of {} drawn by NO path - {}",
                subLevel.getUniqueId(), cause, count, total, orphans);
        }
    }

    /**
     * Renderable block entities in the hull's compiled render sections.
     *
     * @return the count, or {@code -1} when the hull has no vanilla chunked render data
     */
    @Unique
    private static int mic$countBlockEntities(final ClientSubLevel subLevel) {
        // Callers test "> 0", so the -1 case drops out together with hulls that have no block
        // entities.
        if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) return -1;
        int found = 0;
        for (final SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
            found += section.getCompiled().getRenderableBlockEntities().size();
        }
        return found;
    }

    // True for a block entity lying within 0.7 of the plane while the camera
    // is on the plane's far side.
    @Unique
    private static boolean mic$hiddenFromFarSide(final double support, final double cameraSupport) {
        // Trace: support 0.3 with the camera at -2.0 is hidden, support 0.8 with the same camera
        // is not, and support 0.3 with the camera at +1.0 is not.
        return Math.abs(support) < 0.7 && cameraSupport < 0.0;
    }

    /**
     * Whether the block entity's image under the mapped pose lies on the
     * emerged side of the ghost's gate plane and is not hidden from a camera
     * on the far side.
     */
    @Unique
    private static boolean mic$onEmergedSide(
        final BlockEntity blockEntity,
        final Pose3dc mappedPose,
        final SubLevelGhostCollision.PickGhost ghost,
        final double cameraX, final double cameraY, final double cameraZ
    ) {
        // Same gate as the in-pass projection, plus the far-side check against the camera.
        final Vec3 image = mappedPose.transformPosition(Vec3.atCenterOf(blockEntity.getBlockPos()));
        final Vec3 gate = ghost.gateDirection();
        final Vec3 anchor = ghost.gatePoint();
        final double support = (image.x - anchor.x) * gate.x
            + (image.y - anchor.y) * gate.y
            + (image.z - anchor.z) * gate.z;
        final double cameraSupport = (cameraX - anchor.x) * gate.x
            + (cameraY - anchor.y) * gate.y
            + (cameraZ - anchor.z) * gate.z;
        // The reason also records the image, the anchor and the hop count, which is "direct" when
        // the ghost has no back hops.
        if (MIC$GATE_DESCRIBE) {
            MIC$GATE_WHY.append(String.format(Locale.ROOT,
                "emerge support %.2f, gate (%.2f, %.2f, %.2f), anchor (%.1f, %.1f, %.1f), image (%.1f, %.1f, %.1f), hops %s",
                support, gate.x, gate.y, gate.z, anchor.x, anchor.y, anchor.z, image.x, image.y, image.z,
                ghost.backHops() == null ? "direct" : String.valueOf(ghost.backHops().size())));
        }
        return support >= MIC$GATE_MARGIN
            && !mic$hiddenFromFarSide(support, cameraSupport);
    }

    /**
     * The level of the dimension the player is actually in
     * (RenderStates.originalPlayerDimension) when it is loaded, otherwise the
     * client's current level.
     */
    @Unique
    private static ClientLevel mic$trueViewerLevel() {
        // The player's original dimension is used only when it has a world renderer loaded;
        // otherwise this falls back to the client level, which may be null.
        final ResourceKey<Level> dimension = RenderStates.originalPlayerDimension;
        if (dimension != null && ClientWorldLoader.WORLD_RENDERER_MAP.containsKey(dimension)) {
            return ClientWorldLoader.getWorld(dimension);
        }
        return Minecraft.getInstance().level;
    }

}
