/*
 * Draws sub-level hulls wherever portals make them visible, running after Sable's own draw of each
 * section layer. During a portal pass it draws hulls physically resident near the portal's
 * destination and projects hulls that straddle the rendered portal through it. It then draws
 * residents housed in other loaded levels and chained images reached over further portal hops. In
 * the main pass it redraws geometry of straddling hulls cut at a portal aperture, draws residents
 * housed elsewhere, and draws chained images, limited by clip-plane overrides and sometimes a
 * scissor rectangle. Pose and clip overrides are pushed on SubLevelStraddleState around single
 * draws, the fog/effect draw state is opened lazily and closed once, and any error disables the
 * feature.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.cynera.immersive_portals_sable.render.SubLevelStraddle;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleDiagnostics;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleRender;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleState;
import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelTransitAnchors;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.ducks.IEShader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.RenderStates;

/**
 * Pseudo lets the mixin apply to the Sable dispatcher as a target that may be absent at load, and
 * remap = false keeps the target and member names unmapped, since they belong to Sable rather than
 * the game.
 */
@Pseudo
@Mixin(value = VanillaSubLevelRenderDispatcher.class, remap = false)
public abstract class SubLevelStraddleProjectionMixin {

    /**
     * Poses within this squared distance count as the same drawn copy.
     */
    @Unique
    private static final double DRAWN_POSE_DEDUPE_SQ = 0.0025;

    /**
     * After Sable draws a section layer: inside a portal pass, draws the hulls that appear through
     * the rendered portal; in the main pass, draws hulls still hanging out of portals and their
     * images.
     */
    @Inject(
            method = "renderSectionLayer",
            at = @At("RETURN"),
            require = 0
    )
    private void mic$drawHullsComingThroughThisPortal(Iterable<ClientSubLevel> subLevels,
            RenderType renderType, ShaderInstance shader, double cameraX, double cameraY, double cameraZ,
            Matrix4f modelView, org.joml.Matrix4f projection, float partialTicks, CallbackInfo ci) {
        // isProjecting holds between a push and its pop, so a layer draw made while a hull is
        // being projected returns here and adds no draws of its own.
        if (
            !SubLevelStraddleRender.isEnabled()
                    || SubLevelStraddleState.isProjecting()
        ) {
            return;
        }
        // Outside portal rendering this is the main pass, which has its own routine; everything
        // below handles a single portal pass.
        if (!PortalRendering.isRendering()) {
            mic$drawHullsStillHangingOutOfPortals(subLevels, renderType, shader,
                    cameraX, cameraY, cameraZ, modelView, projection, partialTicks);
            return;
        }
        try {
            // The portal's own level is the origin side, while getDestDim and getDestPos describe
            // the far side this pass renders.
            Portal portal = PortalRendering.getRenderingPortal();
            if (
                portal == null
                        || !(portal.level() instanceof ClientLevel originLevel)
            ) {
                SubLevelStraddleDiagnostics.note(
                        "portal pass but no origin ClientLevel (portal={})",
                        portal == null ? "null" : portal.getUUID()
                );
                return;
            }
            // Sub-levels are read from the viewer's level container, picked by
            // mic$trueViewerLevel, and not from the portal's level.
            ClientLevel viewerLevel = mic$trueViewerLevel();
            if (
                viewerLevel == null
                        || !(SubLevelContainer.getContainer(viewerLevel)
                        instanceof ClientSubLevelContainer container)
            ) {
                SubLevelStraddleDiagnostics.note(
                        "portal pass: no viewer sub-level container"
                );
                return;
            }

            // Hulls already handled by this pass; the housed residents below skip these.
            Set<UUID> covered = mic$uuidsOf(subLevels);
            // Maps each hull UUID to the positions of the mapped copies drawn by straddle
            // projection in this pass. The chained-image step below reads it through
            // mic$alreadyDrawn.
            Map<UUID, List<Vector3dc>> passDrawnPoses = new HashMap<>();
            // The draw state is opened just before the first draw, by whichever step draws first,
            // and closed once at the end only if it was opened, so a layer with nothing to draw
            // leaves fog and effects untouched.
            boolean bracketOpened = false;
            for (
                ClientSubLevel subLevel : container.getAllSubLevels()
            ) {
                if (
                    subLevel.isRemoved()
                            || !(subLevel.getRenderData()
                            instanceof VanillaChunkedSubLevelRenderData chunked)
                ) {
                    continue;
                }
                // Every live chunked hull of the viewer's container is recorded here, even if it
                // is skipped below, so the housed-resident search never returns it.
                covered.add(subLevel.getUniqueId());
                Pose3dc renderPose = subLevel.renderPose(partialTicks);
                // A hull with no recorded dimension is taken to be in the viewer's dimension.
                ResourceKey<Level> physicalDim = Objects.requireNonNullElse(
                        SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId()),
                        viewerLevel.dimension()
                );

                // A hull physically in the portal's destination dimension, near the destination:
                // drawn where it is, without mapping it through the portal.
                if (
                    portal.getDestDim() != originLevel.dimension()
                            && portal.getDestDim() == physicalDim
                            && renderPose.position().distanceSquared(
                            portal.getDestPos().x, portal.getDestPos().y, portal.getDestPos().z
                    ) < 512.0 * 512.0
                ) {
                    // Reached when the destination is another dimension, the hull is recorded
                    // there, and its pose is under 512 blocks (262144 squared) from the
                    // destination point. For example, a hull 600 blocks away gives 360000, falls
                    // through, and is then skipped below because its dimension is not the
                    // origin's.
                    if (
                        SubLevelTransitAnchors.blocksPassDraw(
                                subLevel, portal
                        )
                    ) {
                        continue;
                    }
                    if (
                        !bracketOpened
                    ) {
                        mic$openSableDrawState(shader);
                        bracketOpened = true;
                    }
                    SubLevelStraddleDiagnostics.note(
                            "portal pass {}: drawing cross-dimension resident hull {}",
                            portal.getUUID(), subLevel.getUniqueId()
                    );
                    mic$reportPassDraw(subLevel, portal,
                            "cross-dimension resident");
                    SubLevelStraddleRender.ensureSectionsCompiled(chunked);
                    // No pose is pushed here, so the hull is drawn at its own physical pose with
                    // the pass's matrices, where it already sits in the destination world being
                    // rendered.
                    chunked.renderChunkedSubLevel(renderType, shader, modelView, cameraX, cameraY, cameraZ);
                    continue;
                }

                // Otherwise only hulls physically in the portal's own dimension are projected.
                if (physicalDim != originLevel.dimension()) {
                    continue;
                }
                if (
                        !SubLevelStraddle.straddlesIgnoringFace(
                                subLevel, renderPose, portal
                        )
                ) {
                    // describe is only built when diagnostics are on, because otherwise its text
                    // would go unused.
                    if (
                            SubLevelStraddleDiagnostics.isEnabled()
                    ) {
                        SubLevelStraddleDiagnostics.note(
                                "portal pass {}: hull {} not projected: {}",
                                portal.getUUID(), subLevel.getUniqueId(),
                                SubLevelStraddle.describe(
                                        subLevel, renderPose, portal
                                )
                        );
                    }
                    continue;
                }
                // The transit guard may still veto drawing this hull through this portal.
                if (
                        SubLevelTransitAnchors.blocksPassDraw(
                                subLevel, portal
                        )
                ) {
                    continue;
                }
                SubLevelStraddleDiagnostics.note(
                        "portal pass {}: PROJECTING hull {} layer {}",
                        portal.getUUID(), subLevel.getUniqueId(), renderType
                );
                mic$reportPassDraw(subLevel, portal, "straddle projection");
                if (
                    !bracketOpened
                ) {
                    mic$openSableDrawState(shader);
                    bracketOpened = true;
                }
                SubLevelStraddleRender.ensureSectionsCompiled(chunked);
                // The hull's render pose carried through the portal, which is where the copy
                // appears on the destination side.
                Pose3d mappedPose = SubLevelStraddle.mapThroughPortal(
                        renderPose, portal
                );
                // Recorded so the chained images below don't draw this copy a second time.
                passDrawnPoses.computeIfAbsent(
                        subLevel.getUniqueId(), id -> new ArrayList<>(1)
                ).add(new org.joml.Vector3d(mappedPose.position()));
                // The mapped pose and portal stay in force only for this single draw; the pop sits
                // in finally so the state stack stays balanced even when the draw throws.
                SubLevelStraddleState.push(subLevel, mappedPose, portal);
                try {
                    chunked.renderChunkedSubLevel(renderType, shader, modelView, cameraX, cameraY, cameraZ);
                } finally {
                    SubLevelStraddleState.pop();
                }
            }

            // Hulls housed in other loaded levels but physically in the destination dimension,
            // near the destination.
            for (
                    ClientSubLevel housed
                    : mic$residentsHousedElsewhere(
                    portal.getDestDim(), covered, viewerLevel
                    )
            ) {
                if (
                        !(housed.getRenderData()
                                instanceof VanillaChunkedSubLevelRenderData housedChunked)
                ) {
                    continue;
                }
                // Housed residents use the same 512-block radius around the destination point as
                // the cross-dimension residents above; here a distance of 512 or more skips the
                // hull.
                Pose3dc housedPose = housed.renderPose(partialTicks);
                if (
                        housedPose.position().distanceSquared(
                                portal.getDestPos().x, portal.getDestPos().y, portal.getDestPos().z
                        ) >= 512.0 * 512.0
                ) {
                    continue;
                }
                if (
                        SubLevelTransitAnchors.blocksPassDraw(
                                housed, portal
                        )
                ) {
                    continue;
                }
                if (
                    !bracketOpened
                ) {
                    mic$openSableDrawState(shader);
                    bracketOpened = true;
                }
                SubLevelStraddleDiagnostics.note(
                        "portal pass {}: drawing re-latch-housed resident hull {}",
                        portal.getUUID(), housed.getUniqueId()
                );
                // These hulls are drawn at their own pose with no push, like the cross-dimension
                // residents above.
                SubLevelStraddleRender.ensureSectionsCompiled(housedChunked);
                housedChunked.renderChunkedSubLevel(
                        renderType, shader, modelView, cameraX, cameraY, cameraZ
                );
            }

            // Chained images of every hull copy, skipping poses already drawn above.
            List<Level> universe = mic$loadedLevels(viewerLevel);
            // Appearances are first gathered while walking the containers, then drawn in a
            // separate loop after the walk has finished.
            List<Map.Entry<ClientSubLevel, SubLevelStraddle.ChainedAppearance>> jobs
                    = new ArrayList<>();
            // Each UUID is visited once, and the viewer's copy wins over copies in housing levels.
            mic$forEachCopy(viewerLevel, (subLevel, physicalDim) -> {
                if (
                        !(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData)
                ) {
                    return;
                }
                if (
                        SubLevelTransitAnchors.blocksPassDraw(
                                subLevel, portal
                        )
                ) {
                    return;
                }
                for (
                        SubLevelStraddle.ChainedAppearance appearance
                        : SubLevelStraddle.chainedAppearances(
                        subLevel, subLevel.renderPose(partialTicks),
                        physicalDim, portal.getDestDim(), universe
                )
                ) {
                    // An image is kept only if it is under 512 blocks from this pass's camera and
                    // is not a copy already projected above. For example, a projected copy at (10,
                    // 64, 10) and an image at (10.03, 64, 10) are 0.0009 apart squared, which is
                    // under 0.0025, so the image is dropped.
                    if (
                            appearance.pose().position().distanceSquared(cameraX, cameraY, cameraZ)
                                    < 512.0 * 512.0
                                    && !mic$alreadyDrawn(
                                    passDrawnPoses.get(subLevel.getUniqueId()),
                                    appearance.pose().position()
                            )
                    ) {
                        jobs.add(new java.util.AbstractMap.SimpleImmutableEntry<>(subLevel, appearance));
                    }
                }
            });
            for (Map.Entry<ClientSubLevel, SubLevelStraddle.ChainedAppearance> job : jobs) {
                ClientSubLevel subLevel = job.getKey();
                SubLevelStraddle.ChainedAppearance appearance = job.getValue();
                // Repeats the render-data test to bind the chunked data, which the gathering
                // lambda only checked.
                if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) {
                    continue;
                }
                // Images whose pass camera is on the far side of a further frame are skipped.
                double[] furtherClip = SubLevelStraddle.furtherFrameClipOverride(
                        subLevel, appearance.pose(),
                        appearance.viaPortal(), appearance.viaPortal().level(),
                        cameraX, cameraY, cameraZ
                );
                if (
                        furtherClip != null
                ) {
                    SubLevelStraddleDiagnostics.noteAlways(
                            "portal pass {}: SKIPPING hull {}'s image - the pass camera is on "
                                    + "the far side of a further frame standing inside it",
                            portal.getUUID(), subLevel.getUniqueId()
                    );
                    continue;
                }
                if (
                        !bracketOpened
                ) {
                    mic$openSableDrawState(shader);
                    bracketOpened = true;
                }
                SubLevelStraddleDiagnostics.note(
                        "portal pass {}: hull {} image {} hop(s) back through portal {}",
                        portal.getUUID(), subLevel.getUniqueId(), appearance.hops(),
                        appearance.viaPortal().getUUID()
                );
                SubLevelStraddleRender.ensureSectionsCompiled(chunked);
                // The image is drawn at its chained pose, attached to the portal it was reached
                // through rather than the portal this pass renders.
                SubLevelStraddleState.push(subLevel, appearance.pose(), appearance.viaPortal());
                try {
                    chunked.renderChunkedSubLevel(renderType, shader, modelView, cameraX, cameraY, cameraZ);
                } finally {
                    SubLevelStraddleState.pop();
                }
            }

            // Closed only when some draw opened it, which keeps the open and close calls paired
            // within this call.
            if (
                bracketOpened
            ) {
                mic$closeSableDrawState(shader);
            }
        } catch (Throwable t) {
            // Every throwable raised in the pass ends up here, including ones from diagnostics or
            // draws; the finally blocks have already popped any pushed state by then.
            SubLevelStraddleRender.disableAfterError(
                    "projecting a sub-level through a portal", t
            );
        }
    }

    /**
     * Always-on report of a hull drawn inside a portal pass: the exit direction, the recorded keep
     * direction and their dot product.
     */
    @Unique
    private static void mic$reportPassDraw(
            ClientSubLevel subLevel, Portal portal, String path
    ) {
        try {
            // Negates the portal normal and carries it through the portal's rotation without
            // scale, giving the exit direction on the destination side that is compared with the
            // recorded keep direction.
            Vec3 exit = portal.transformLocalVecNonScale(portal.getNormal().scale(-1.0));
            Vec3 keep = SubLevelTransitAnchors.keepDirectionAt(
                    subLevel, portal.getDestDim(), portal.getDestPos(), exit
            );
            SubLevelStraddleDiagnostics.noteAlways(
                    "IN-PASS DRAW ({}): hull {} through portal {} into {} - exit ({}, {}, {}), recorded keep {}, exit-dot-keep {}",
                    path, subLevel.getUniqueId(), portal.getUUID(),
                    portal.getDestDim().location(),
                    String.format(Locale.ROOT, "%.2f", exit.x),
                    String.format(Locale.ROOT, "%.2f", exit.y),
                    String.format(Locale.ROOT, "%.2f", exit.z),
                    // a null keep means the guard could not decide and let the draw through
                    keep == null
                            ? "NONE - the guard could not decide and let this draw through"
                            : String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", keep.x, keep.y, keep.z),
                    keep == null ? "n/a" : String.format(Locale.ROOT, "%.2f", keep.dot(exit))
            );
        } catch (Throwable ignored) {
            // a failing diagnostics message must never take down the draw it describes.
        }
    }

    /**
     * Returns a new mutable HashSet, because the portal pass adds further UUIDs to it before using
     * it as an exclusion set.
     */
    @Unique
    private static Set<UUID> mic$uuidsOf(Iterable<ClientSubLevel> subLevels) {
        Set<UUID> uuids = new HashSet<>();
        for (
                ClientSubLevel subLevel
                : subLevels
        ) {
            uuids.add(subLevel.getUniqueId());
        }
        return uuids;
    }

    /**
     * The viewer's level first, then every other loaded client level.
     */
    @Unique
    private static List<Level> mic$loadedLevels(ClientLevel viewerLevel) {
        List<Level> levels = new ArrayList<>(2);
        levels.add(viewerLevel);
        for (
                ResourceKey<Level> loaded : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())
        ) {
            // The viewer's level was already added first, so it is not added a second time.
            if (
                    loaded == viewerLevel.dimension()
            ) {
                continue;
            }
            // Keys whose level is not available are left out, so the list can hold fewer levels
            // than there are keys.
            ClientLevel level = ClientWorldLoader.getWorld(loaded);
            if (
                    level != null
            ) {
                levels.add(level);
            }
        }
        return levels;
    }

    /**
     * Visits every live hull copy across the loaded levels once per UUID, viewer's level first,
     * together with its physical dimension.
     */
    @Unique
    private static void mic$forEachCopy(
            ClientLevel viewerLevel,
            BiConsumer<ClientSubLevel, ResourceKey<Level>> action
    ) {
        // One seen set is shared across every level, so a UUID met in the viewer's level is not
        // visited again in a housing level.
        Set<UUID> seen = new HashSet<>();
        mic$forEachCopyIn(viewerLevel, seen, action);
        for (
                ResourceKey<Level> loaded : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())
        ) {
            if (
                    loaded == viewerLevel.dimension()
            ) {
                continue;
            }
            ClientLevel housing = ClientWorldLoader.getWorld(loaded);
            if (
                    housing != null
            ) {
                mic$forEachCopyIn(housing, seen, action);
            }
        }
    }

    @Unique
    private static void mic$forEachCopyIn(
            ClientLevel housingLevel, Set<UUID> seen,
            BiConsumer<ClientSubLevel, ResourceKey<Level>> action
    ) {
        // Levels without a client sub-level container contribute nothing.
        if (
                !(SubLevelContainer.getContainer(housingLevel) instanceof ClientSubLevelContainer container)
        ) {
            return;
        }
        for (
                ClientSubLevel subLevel
                : container.getAllSubLevels()
        ) {
            // Removed hulls never claim their UUID, so a live copy of the same hull in a later
            // level can still be visited; seen.add returns false for a UUID that was already
            // visited.
            if (!subLevel.isRemoved() && seen.add(subLevel.getUniqueId())) {
                action.accept(
                        subLevel,
                        Objects.requireNonNullElse(
                                SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId()),
                                housingLevel.dimension()
                        )
                );
            }
        }
    }

    /**
     * Whether the position lies within the dedupe distance of a pose already drawn for this hull.
     */
    @Unique
    private static boolean mic$alreadyDrawn(List<Vector3dc> drawnPositions, Vector3dc position) {
        // A null list means no copy of this hull was projected in this pass, so nothing can match.
        if (
                drawnPositions == null
        ) {
            return false;
        }
        for (
                Vector3dc drawn
                : drawnPositions
        ) {
            // The test is strict, so a position exactly 0.05 blocks away counts as a separate
            // copy.
            if (drawn.distanceSquared(position) < DRAWN_POSE_DEDUPE_SQ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Live hulls housed in loaded levels other than {@code except}, not in {@code covered}, whose
     * recorded physical dimension is {@code dimension}.
     */
    @Unique
    private static List<ClientSubLevel> mic$residentsHousedElsewhere(
            ResourceKey<Level> dimension, Set<UUID> covered, ClientLevel except
    ) {
        List<ClientSubLevel> housed = new ArrayList<>();
        for (
                ResourceKey<Level> loaded : List.copyOf(ClientWorldLoader.WORLD_RENDERER_MAP.keySet())
        ) {
            // A null except skips no level.
            if (
                    except != null && loaded == except.dimension()
            ) {
                continue;
            }
            ClientLevel level = ClientWorldLoader.getWorld(loaded);
            if (
                    level == null
                            || !(SubLevelContainer.getContainer(level)
                            instanceof ClientSubLevelContainer container)
            ) {
                continue;
            }
            for (
                    ClientSubLevel subLevel
                    : container.getAllSubLevels()
            ) {
                // A hull whose dimension is unrecorded yields null, which matches only when the
                // requested dimension is also null.
                if (
                        !subLevel.isRemoved()
                                && !covered.contains(subLevel.getUniqueId())
                                && SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId())
                                == dimension
                ) {
                    housed.add(subLevel);
                }
            }
        }
        return housed;
    }

    /**
     * Main pass. It first draws aperture restorations for straddling hulls of this layer, then
     * hulls housed elsewhere that are physically in this dimension, then chained images. All three
     * steps share one lazily opened draw state and one error handler.
     */
    private void mic$drawHullsStillHangingOutOfPortals(
            Iterable<ClientSubLevel> subLevels,
            RenderType renderType, ShaderInstance shader,
            double cameraX, double cameraY, double cameraZ,
            Matrix4f modelView, org.joml.Matrix4f projection, float partialTicks
    ) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            // The client's current level defines "this dimension" for every step below.
            ClientLevel level = minecraft.level;
            if (
                    level == null
            ) {
                return;
            }
            boolean bracketOpened = false;
            // Without a clipping uniform the restoration draws and the images below cannot be clipped.
            boolean clipCapable = ((IEShader) shader).ip_getClippingEquationUniform() != null;
            // Without a clipping uniform this loop runs over an empty list, so no restoration is
            // drawn. The housed residents below are still drawn, while the chained images are
            // skipped further down.
            for (
                    ClientSubLevel subLevel
                    : clipCapable ? subLevels : List.<ClientSubLevel>of()
            ) {
                if (
                        subLevel.isRemoved()
                                || !(subLevel.getRenderData()
                                instanceof VanillaChunkedSubLevelRenderData chunked)
                ) {
                    continue;
                }
                // Skip hulls recorded as physically in another dimension.
                ResourceKey<Level> record = SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId());
                // An unrecorded hull is treated as local to this level.
                if (
                        record != null && record != level.dimension()
                ) {
                    continue;
                }
                Pose3dc restorePose = subLevel.renderPose(partialTicks);
                // A hull that straddles no portal has nothing cut away, so there is nothing to
                // restore.
                Portal straddled = SubLevelStraddle.findStraddledPortal(subLevel, restorePose);
                if (
                        straddled == null
                ) {
                    continue;
                }
                // Each equation returned leads to one full draw of the hull, clipped by that
                // plane; an empty result draws nothing and leaves the bracket closed.
                for (
                        double[] equation
                        : SubLevelStraddle.apertureRestorationEquations(
                        subLevel, restorePose, straddled, cameraX, cameraY, cameraZ
                )
                ) {
                    if (
                            !bracketOpened
                    ) {
                        mic$openSableDrawState(shader);
                        bracketOpened = true;
                    }
                    SubLevelStraddleDiagnostics.noteAlways(
                            "main pass: restoring out-of-aperture geometry of hull {}",
                            subLevel.getUniqueId()
                    );
                    SubLevelStraddleState.pushClipOverride(equation);
                    try {
                        chunked.renderChunkedSubLevel(renderType, shader, modelView, cameraX, cameraY, cameraZ);
                    } finally {
                        SubLevelStraddleState.popClipOverride();
                    }
                }
            }
            // Hulls housed in other loaded levels but physically in this dimension, near the camera.
            Set<UUID> covered = mic$uuidsOf(subLevels);
            for (
                    ClientSubLevel housed
                    : mic$residentsHousedElsewhere(level.dimension(), covered, level)
            ) {
                if (
                        !(housed.getRenderData()
                                instanceof VanillaChunkedSubLevelRenderData housedChunked)
                ) {
                    continue;
                }
                Pose3dc housedPose = housed.renderPose(partialTicks);
                // Only hulls under 512 blocks from the camera are drawn; a distance of 512 or more
                // skips them.
                if (
                        housedPose.position().distanceSquared(cameraX, cameraY, cameraZ)
                                >= 512.0 * 512.0
                ) {
                    continue;
                }
                if (
                        !bracketOpened
                ) {
                    mic$openSableDrawState(shader);
                    bracketOpened = true;
                }
                SubLevelStraddleDiagnostics.note(
                        "main pass: drawing re-latch-housed resident hull {}",
                        housed.getUniqueId()
                );
                SubLevelStraddleRender.ensureSectionsCompiled(housedChunked);
                housedChunked.renderChunkedSubLevel(
                        renderType, shader, modelView, cameraX, cameraY, cameraZ
                );
            }
            // Images of every hull copy chained back into this dimension.
            List<Level> universe = mic$loadedLevels(level);
            List<Map.Entry<ClientSubLevel, SubLevelStraddle.ChainedAppearance>> jobs
                    = new ArrayList<>();
            // In contrast with the portal pass, no transit-guard veto and no dedupe against drawn
            // poses apply here.
            mic$forEachCopy(level, (subLevel, physicalDim) -> {
                if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData)) {
                    return;
                }
                for (
                        SubLevelStraddle.ChainedAppearance appearance
                        : SubLevelStraddle.chainedAppearances(
                        subLevel, subLevel.renderPose(partialTicks),
                        physicalDim, level.dimension(), universe
                )
                ) {
                    // For example, an image at 300 blocks from the camera (90000 squared) is kept,
                    // while one at 520 blocks (270400) is not.
                    if (
                            appearance.pose().position().distanceSquared(cameraX, cameraY, cameraZ)
                                    < 512.0 * 512.0
                    ) {
                        jobs.add(new java.util.AbstractMap.SimpleImmutableEntry<>(subLevel, appearance));
                    }
                }
            });
            for (Map.Entry<ClientSubLevel, SubLevelStraddle.ChainedAppearance> job : jobs) {
                ClientSubLevel subLevel = job.getKey();
                SubLevelStraddle.ChainedAppearance appearance = job.getValue();
                if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked)) {
                    continue;
                }
                // clipCapable was fixed before the restoration loop, so when it is false every
                // image is skipped here after the gathering step.
                if (
                        !clipCapable
                ) {
                    // without clipping the image could only be drawn as the whole hull.
                    SubLevelStraddleDiagnostics.noteAlways(
                            "main pass: SKIPPING the image of hull {} through portal {} - this layer's shader has no clipping uniform, so the image could only be drawn as the whole hull",
                            subLevel.getUniqueId(), appearance.viaPortal().getUUID()
                    );
                    continue;
                }
                // Images more than one hop away are bounded by a screen-space scissor around the
                // doorway; an empty rectangle means nothing of the image is visible.
                int[] scissor = appearance.hops() <= 1 ? null
                        : mic$imageScissorRect(
                        subLevel, appearance, modelView, projection, cameraX, cameraY, cameraZ
                );
                // A zero width or height means the doorway box lies off the viewport. For example,
                // with maxX at -50 the right edge becomes -48 against a left edge clamped to 0, so
                // the width clamps to 0 and the image is skipped.
                if (scissor != null && (scissor[2] == 0 || scissor[3] == 0)) {
                    continue;
                }
                // Only scissor when no scissor test is already active.
                boolean scissorable = scissor != null
                        && !GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
                if (
                        !bracketOpened
                ) {
                    mic$openSableDrawState(shader);
                    bracketOpened = true;
                }
                // The lateral-bound text tells apart a single-hop image (no scissor by design), a
                // multi-hop image with no bound, a scissored draw, and a draw that could not
                // scissor.
                SubLevelStraddleDiagnostics.noteAlways(
                        "main pass: hull {} image {} hop(s) back through portal {} "
                                + "(lateral bound: {}, shader clip: {})",
                        subLevel.getUniqueId(), appearance.hops(), appearance.viaPortal().getUUID(),
                        scissor == null
                                ? (appearance.hops() <= 1
                                ? "single-hop: section-gated to the doorway when the "
                                + "crossing is laterally exact, else unbounded"
                                : "none computed")
                                : scissorable ? "scissored to the doorway"
                                : "SKIPPED - scissor owned elsewhere",
                        clipCapable ? "available" : "ABSENT - the cut cannot apply to this draw"
                );
                // Clip at a further frame's plane when the camera is on its far side.
                double[] furtherClip = SubLevelStraddle.furtherFrameClipOverride(
                        subLevel, appearance.pose(),
                        appearance.viaPortal(), appearance.viaPortal().level(),
                        cameraX, cameraY, cameraZ
                );
                // Here a non-null result becomes a clip override for the draw, where the portal
                // pass skips the image instead.
                if (
                        furtherClip != null
                ) {
                    SubLevelStraddleDiagnostics.noteAlways(
                            "main pass: clipping hull {}'s image at a FURTHER frame's plane for a far-side camera (the overshoot past the second doorway must not show there)",
                            subLevel.getUniqueId()
                    );
                }
                SubLevelStraddleRender.ensureSectionsCompiled(chunked);
                // The scissor is enabled before the pose push, and the finally block undoes things
                // in reverse: clip override, then pose, then scissor.
                if (
                        scissorable
                ) {
                    RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
                }
                SubLevelStraddleState.push(subLevel, appearance.pose(), appearance.viaPortal());
                if (
                        furtherClip != null
                ) {
                    SubLevelStraddleState.pushClipOverride(furtherClip);
                }
                try {
                    chunked.renderChunkedSubLevel(renderType, shader, modelView, cameraX, cameraY, cameraZ);
                } finally {
                    // The clip override is popped only if it was pushed, keeping its stack matched
                    // with the pose stack.
                    if (furtherClip != null) {
                        SubLevelStraddleState.popClipOverride();
                    }
                    SubLevelStraddleState.pop();
                    if (
                            scissorable
                    ) {
                        RenderSystem.disableScissor();
                    }
                }
            }
            if (
                    bracketOpened
            ) {
                mic$closeSableDrawState(shader);
            }
        } catch (Throwable t) {
            SubLevelStraddleRender.disableAfterError("drawing a hull hanging out of a portal", t);
        }
    }

    /**
     * The doorway's padded box projected to screen space as {x, y, width, height}. {@code null}
     * when a corner sits behind the eye or the rectangle covers the whole viewport.
     */
    private static int[] mic$imageScissorRect(
            ClientSubLevel subLevel, SubLevelStraddle.ChainedAppearance appearance,
            Matrix4f modelView, org.joml.Matrix4f projection, double cameraX, double cameraY, double cameraZ
    ) {
        Portal portal = appearance.viaPortal();
        // With no corners there is no box to bound, and the image is drawn unscissored.
        Vector3d[] corners = SubLevelStraddle.posedCorners(subLevel, appearance.pose());
        if (
                corners == null
        ) {
            return null;
        }
        // Box depth: the hull's farthest corner from the portal plane, plus a margin.
        Vec3 origin = portal.getOriginPos();
        Vec3 normal = portal.getNormal();
        double depth = 1.0; // at least one block
        for (
                Vector3d corner
                : corners
        ) {
            // Each corner's absolute signed distance from the portal plane, with 1 as the floor.
            // For example, corners at -3 and 2.5 give 3, and the margin below makes the depth 4.
            depth = Math.max(depth, Math.abs(
                    (corner.x - origin.x) * normal.x
                            + (corner.y - origin.y) * normal.y
                            + (corner.z - origin.z) * normal.z
            ));
        }
        depth += 1.0;
        Vec3 axisW = portal.getAxisW();
        Vec3 axisH = portal.getAxisH();
        // Half extents padded by half a block each; for example, a portal 2 wide and 3 tall gives
        // 1.5 and 2.0.
        double halfW = portal.getWidth() / 2.0 + 0.5;
        double halfH = portal.getHeight() / 2.0 + 0.5;
        int[] viewport = new int[4];
        // Reads the current GL viewport as x, y, width, height, which is needed to turn normalized
        // coordinates into window pixels.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        Vector4f point = new Vector4f();
        // the eight corners of the padded doorway box at plane distance ±depth.
        for (int i = 0; i < 8; i++) {
            // The three low bits of i pick the sign on each axis; for example, i = 5 (binary 101)
            // gives +halfW, -halfH, +depth.
            double w = (i & 1) == 0 ? -halfW : halfW;
            double h = (i & 2) == 0 ? -halfH : halfH;
            double d = (i & 4) == 0 ? -depth : depth;
            // camera-relative coordinates, as the host draws use.
            point.set(
                    (float) (origin.x + axisW.x * w + axisH.x * h + normal.x * d - cameraX),
                    (float) (origin.y + axisW.y * w + axisH.y * h + normal.y * d - cameraY),
                    (float) (origin.z + axisW.z * w + axisH.z * h + normal.z * d - cameraZ),
                    1.0F
            );
            // modelView and then projection take the camera-relative point to clip space, where w
            // carries the depth in front of the eye.
            modelView.transform(point);
            projection.transform(point);
            // a corner behind the eye gives no usable screen bound.
            if (point.w() <= 0.01f) {
                return null;
            }
            // Maps normalized device coordinates from -1..1 to pixels; for example, x/w = 0.5 in a
            // viewport 1920 wide starting at 0 gives 0.75 × 1920 = 1440.
            double screenX = (point.x() / point.w() * 0.5 + 0.5) * viewport[2] + viewport[0];
            double screenY = (point.y() / point.w() * 0.5 + 0.5) * viewport[3] + viewport[1];
            minX = Math.min(minX, screenX);
            maxX = Math.max(maxX, screenX);
            minY = Math.min(minY, screenY);
            maxY = Math.max(maxY, screenY);
        }
        // The bounds are padded by 2 pixels outward and clamped to the viewport edges.
        int x0 = (int) Math.max(viewport[0], Math.floor(minX) - 2);
        int y0 = (int) Math.max(viewport[1], Math.floor(minY) - 2);
        int x1 = (int) Math.min(viewport[0] + viewport[2], Math.ceil(maxX) + 2);
        int y1 = (int) Math.min(viewport[1] + viewport[3], Math.ceil(maxY) + 2);
        if (
                // a doorway covering the whole viewport bounds nothing.
                x0 <= viewport[0] && y0 <= viewport[1]
                        && x1 >= viewport[0] + viewport[2] && y1 >= viewport[1] + viewport[3]
        ) {
            return null;
        }
        // Width and height are clamped at 0, and the caller treats 0 as nothing visible.
        return new int[]{x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0)};
    }

    /**
     * The level of the player's original dimension when it is loaded, else the client's current
     * level.
     */
    private static ClientLevel mic$trueViewerLevel() {
        // Falls back to the client's current level when no original dimension is set or its level
        // is not loaded.
        ResourceKey<Level> dimension = RenderStates.originalPlayerDimension;
        if (
                dimension != null && ClientWorldLoader.WORLD_RENDERER_MAP.containsKey(dimension)
        ) {
            return ClientWorldLoader.getWorld(dimension);
        }
        return Minecraft.getInstance().level;
    }

    /**
     * Forces the fog shape uniform to spherical when the current fog shape is something else, then
     * enables Sable's dynamic effects with true, true; mic$closeSableDrawState reverses both.
     */
    private void mic$openSableDrawState(ShaderInstance shader) {
        // Spherical fog while hulls are drawn; the original shape is restored on close.
        FogShape fogShape = RenderSystem.getShaderFogShape();
        if (
                shader.FOG_SHAPE != null && fogShape != FogShape.SPHERE
        ) {
            shader.FOG_SHAPE.set(FogShape.SPHERE.getIndex());
            shader.FOG_SHAPE.upload();
        }
        VanillaSubLevelRenderDispatcher.setupDynamicEffects(shader, true, true);
    }

    private void mic$closeSableDrawState(ShaderInstance shader) {
        // Uses the same condition as the open step, so the uniform is written back with the
        // current fog shape only in the case where opening changed it; dynamic effects are then
        // set with false, false.
        FogShape fogShape = RenderSystem.getShaderFogShape();
        if (
                shader.FOG_SHAPE != null && fogShape != FogShape.SPHERE
        ) {
            shader.FOG_SHAPE.set(fogShape.getIndex());
        }
        VanillaSubLevelRenderDispatcher.setupDynamicEffects(shader, false, false);
    }
}
