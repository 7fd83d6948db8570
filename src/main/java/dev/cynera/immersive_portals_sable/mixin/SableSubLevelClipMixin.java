package dev.cynera.immersive_portals_sable.mixin;

import com.mojang.blaze3d.shaders.Uniform;

import dev.cynera.immersive_portals_sable.render.SubLevelClipPlane;
import dev.cynera.immersive_portals_sable.render.SubLevelDrawLight;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddle;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleDiagnostics;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleRender;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddleState;
import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelGhostCollision;
import dev.cynera.immersive_portals_sable.transit.SubLevelTransitAnchors;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.ducks.IEShader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.FrontClipping;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/** Clips a sub-level hull's chunked geometry at the portal plane it straddles, so only the half on the
 *  kept side of the plane is drawn. The plane comes from an explicit override, the recorded crossing
 *  anchors, the straddled (or projection) portal, or - inside a portal pass - the live Immersive
 *  Portals clip plane. Draws that could show only the departed half are skipped entirely, and the GL
 *  clip state and clipping uniform are restored after every draw. */
@Pseudo
@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public abstract class SableSubLevelClipMixin {
    @Unique private boolean mic$clipStateTouched;
    @Unique private boolean mic$clipWasEnabled;
    @Unique private boolean mic$uniformWritten;
    /** The clip equation chosen for THIS draw, or {@code null} when nothing is clipped. Handed on to
     *  the per-draw light so it lights the same kept side. */
    @Unique private double[] mic$drawEquation;

    @Inject(
            method = "renderChunkedSubLevel",
            at = @At("HEAD"),
            require = 0,
            cancellable = true
    )
    private void mic$clipHullAtPortal(RenderType pass, ShaderInstance shader, Matrix4f modelView, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        mic$clipStateTouched = false;
        mic$uniformWritten = false;
        mic$drawEquation = null;
        if (SubLevelStraddleRender.isEnabled()) mic$cut(pass, shader, cameraX, cameraY, cameraZ, ci);
        // Per-draw light is installed only for a draw that actually goes ahead and has something
        // to draw in this layer.
        if (!ci.isCancelled() && mic$drawEquation != MIC$DRAW_NOTHING && SubLevelForeignSkyLight.perDraw()
                && !mic$layerHasNoGeometry(pass)) {
            ClientSubLevel lit = ((VanillaChunkedSubLevelRenderData) (Object) this).getSubLevel();
            SubLevelDrawLight.begin(lit, lit.renderPose(), mic$drawEquation, cameraX, cameraY, cameraZ, shader, pass);
        }
    }

    @Unique
    private void mic$cut(RenderType pass, ShaderInstance shader, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        try {
        ClientSubLevel subLevel = ((VanillaChunkedSubLevelRenderData) (Object) this).getSubLevel();
        Pose3dc renderPose = subLevel.renderPose();
        double[] equation = mic$equationFor(subLevel, renderPose, cameraX, cameraY, cameraZ);
        mic$drawEquation = equation;
        Uniform uniform = ((IEShader) shader).ip_getClippingEquationUniform();
        // Report geometry that survives this draw yet lies past the hull's recorded crossing plane.
        mic$auditDepartedSide(subLevel, renderPose, equation, uniform != null, cameraX, cameraY, cameraZ, pass);
        if (uniform == null) {
            if (equation == MIC$DRAW_NOTHING) {
                ci.cancel();
            } else if (equation != null && !mic$layerHasNoGeometry(pass)) {
                SubLevelStraddleDiagnostics.noteAlways("cut NOT APPLIED for hull {}: layer {} has no clipping uniform (a Veil or mod-added program Immersive Portals does not patch) AND this hull has blocks in it - SKIPPING the draw, because the only alternative is drawing those blocks on both sides of the frame. They reappear when the crossing ends.",
                        subLevel.getUniqueId(), pass);
                ci.cancel();
            } else {
                if (equation != null)
                    SubLevelStraddleDiagnostics.noteAlways("cut NOT APPLIED for hull {}: layer {} has no clipping uniform (a Veil or mod-added program Immersive Portals does not patch); harmless here - this hull has no blocks in that layer, so the draw is empty",
                            subLevel.getUniqueId(), pass);
                mic$clipWasEnabled = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0);
                if (mic$clipWasEnabled) {
                    GL11.glDisable(GL11.GL_CLIP_PLANE0);
                    mic$clipStateTouched = true;
                }
            }
            return;
        }
        if (equation == null) {
            if (SubLevelStraddle.findStraddledPortal(subLevel, renderPose) != null)
                SubLevelStraddleDiagnostics.noteAlways("cut NOT REQUESTED for hull {} on layer {} though it straddles a portal - both halves draw (the crossing state produced no plane)",
                        subLevel.getUniqueId(), pass);
            return;
        }
        SubLevelClipPlane.upload(uniform, equation, renderPose);
        mic$uniformWritten = true;
        mic$clipWasEnabled = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0);
        if (!mic$clipWasEnabled) {
            GL11.glEnable(GL11.GL_CLIP_PLANE0);
            mic$clipStateTouched = true;
        }
        } catch (Throwable t) {
            SubLevelStraddleRender.disableAfterError("clipping a sub-level hull", t);
        }
    }

    @Inject(
            method = "renderChunkedSubLevel",
            at = @At("RETURN"),
            require = 0
    )
    private void mic$restoreClipState(RenderType pass, ShaderInstance shader, Matrix4f modelView, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        // The light this draw installed must be gone before another hull (or the host) draws.
        SubLevelDrawLight.end();
        try {
        if (mic$clipStateTouched) {
            if (mic$clipWasEnabled) GL11.glEnable(GL11.GL_CLIP_PLANE0);
            else GL11.glDisable(GL11.GL_CLIP_PLANE0);
            mic$clipStateTouched = false;
        }
        // Never leave this hull's equation sitting in the uniform for the host terrain.
        if (mic$uniformWritten) {
            FrontClipping.updateClippingEquationUniformForCurrentShader(false);
            mic$uniformWritten = false;
        }
        } catch (Throwable t) {
            SubLevelStraddleRender.disableAfterError("restoring clip state after a sub-level hull", t);
        }
    }

    @Unique
    private double[] mic$equationFor(ClientSubLevel subLevel, Pose3dc renderPose, double cameraX, double cameraY, double cameraZ) {
        double[] override = SubLevelStraddleState.clipOverride();
        if (override != null) return override;
        if (PortalRendering.isRendering()) {
            // Inside a portal pass: a direct draw uses the hull's resident plane when it has one; a
            // projected re-draw whose pass opens onto the departed half draws nothing.
            boolean reDraw = SubLevelStraddleState.isProjecting();
            if (!reDraw) {
                double[] anchored = mic$inPassResidentEquation(subLevel, renderPose, cameraX, cameraY, cameraZ);
                if (anchored != null) return anchored;
            } else if (mic$passShowsOnlyDepartedHalf(subLevel, renderPose)) {
                return MIC$DRAW_NOTHING;
            }
            // Otherwise follow the pass's own clip plane, dropping a hull wholly behind it.
            double[] live = FrontClipping.isClippingEnabled ? FrontClipping.getActiveClipPlaneEquationBeforeModelView() : null;
            return live != null && mic$whollyBehindPlane(subLevel, renderPose, live, cameraX, cameraY, cameraZ)
                    ? MIC$DRAW_NOTHING : live;
        }
        // A hull recorded in another dimension is not drawn from this one.
        boolean projecting = SubLevelStraddleState.isProjecting();
        if (!projecting) {
            ResourceKey<Level> record = SubLevelClientDimensions.dimensionOf(subLevel.getUniqueId());
            Minecraft minecraft = Minecraft.getInstance();
            if (record != null && minecraft.level != null && record != minecraft.level.dimension())
                return MIC$DRAW_NOTHING;
        }
        // A projected re-draw clips at its projection portal; a direct draw at the portal it straddles.
        Portal portal = projecting ? SubLevelStraddleState.projectionPortalFor(subLevel)
                : SubLevelStraddle.findStraddledPortal(subLevel, renderPose);
        if (portal == null) {
            if (!projecting) {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.level != null) {
                    // No portal found: fall back to a recorded crossing plane spanning the hull.
                    SubLevelTransitAnchors.AnchoredPlane anchored = SubLevelTransitAnchors.anchoredPlaneSpanning(subLevel.getUniqueId(),
                            minecraft.level.dimension(), SubLevelStraddle.posedCorners(subLevel, renderPose));
                    if (anchored != null) {
                        MIC$UNCLIPPED_SINCE.remove(subLevel.getUniqueId());
                        return SubLevelClipPlane.equationKeeping(anchored.point(), anchored.keep(), cameraX, cameraY, cameraZ);
                    }
                }
            }
            // Report a hull that keeps drawing unclipped while its scan says it straddles.
            if (!projecting && SubLevelGhostCollision.hasPickAppearances(subLevel)) {
                long now = System.nanoTime();
                Long since = MIC$UNCLIPPED_SINCE.putIfAbsent(subLevel.getUniqueId(), now);
                if (since != null && now - since > MIC$AUDIT_INTERVAL_NANOS)
                    SubLevelStraddleDiagnostics.noteAlways("UNCLIPPED direct draw of hull {} while its scan says straddling (no portal entity and no anchored plane, persisting)",
                            subLevel.getUniqueId());
            } else MIC$UNCLIPPED_SINCE.remove(subLevel.getUniqueId());
            return null;
        }
        MIC$UNCLIPPED_SINCE.remove(subLevel.getUniqueId());
        if (!projecting) {
            double[] further = SubLevelStraddle.furtherFrameClipOverride(subLevel, renderPose, portal, portal.level(), cameraX, cameraY, cameraZ);
            if (further != null) {
                SubLevelStraddleDiagnostics.noteAlways(
                        "direct draw of hull {}: clipping at a FURTHER frame's plane for a far-side camera (mid-chain overshoot past the other doorway must not show there)",
                        subLevel.getUniqueId());
                return further;
            }
        }
        double[] equation = mic$anchoredEquation(subLevel, renderPose, portal, projecting, cameraX, cameraY, cameraZ);
        if (SubLevelStraddleDiagnostics.isEnabled())
            SubLevelStraddleDiagnostics.note("clip hull {} portal {} projecting={} keepNormal=({}, {}, {})",
                    subLevel.getUniqueId(), portal.getUUID(), projecting,
                    String.format(Locale.ROOT, "%.2f", equation[0]), String.format(Locale.ROOT, "%.2f", equation[1]),
                    String.format(Locale.ROOT, "%.2f", equation[2]));
        return equation;
    }

    /** A clip equation that rejects every point: the draw shows nothing. */
    @Unique
    private static final double[] MIC$DRAW_NOTHING = {0.0, 0.0, 0.0, -1.0};

    /** Depth past the recorded crossing plane, in blocks, beyond which drawn geometry is reported as a
     *  departed-side draw. */
    @Unique
    private static final double MIC$DEPARTED_REPORT_DEPTH = 0.5;

    /** Per-hull interval for {@link #mic$auditDepartedSide}, and the persistence span before an
     *  unclipped straddling draw is reported. */
    @Unique
    private static final long MIC$AUDIT_INTERVAL_NANOS = 500_000_000L;

    /** Per-hull nanotime of the last departed-side audit. */
    @Unique
    private static final ConcurrentHashMap<UUID, Long> MIC$AUDITED_AT = new ConcurrentHashMap<>();

    /**
     * Reports geometry of this draw that survives the cut yet lies more than
     * {@link #MIC$DEPARTED_REPORT_DEPTH} past the hull's recorded crossing plane, naming the draw path,
     * the pass and why the cut did not remove it. Runs at most once per hull per
     * {@link #MIC$AUDIT_INTERVAL_NANOS}.
     */
    @Unique
    private void mic$auditDepartedSide(ClientSubLevel subLevel, Pose3dc renderPose, double[] equation, boolean clipCapable,
            double cameraX, double cameraY, double cameraZ, RenderType layer) {
        try {
        // Draws that show nothing, and restoration re-draws, are not audited.
        if (equation == MIC$DRAW_NOTHING) return;
        if (SubLevelStraddleState.clipOverride() != null) return;
        UUID id = subLevel.getUniqueId();
        long now = System.nanoTime();
        Long last = MIC$AUDITED_AT.get(id);
        if (last != null && now - last < MIC$AUDIT_INTERVAL_NANOS) return;
        MIC$AUDITED_AT.put(id, now);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        Vector3d[] corners = SubLevelStraddle.posedCorners(subLevel, renderPose);
        if (corners == null) return;
        // Judged in the active dimension first, then in the hull's recorded dimension.
        SubLevelTransitAnchors.AnchoredPlane anchored = SubLevelTransitAnchors.anchoredPlaneSpanning(id, minecraft.level.dimension(), corners);
        ResourceKey<Level> judgedIn = minecraft.level.dimension();
        if (anchored == null) {
            ResourceKey<Level> own = SubLevelClientDimensions.dimensionOf(id);
            if (own != null && own != judgedIn) {
                anchored = SubLevelTransitAnchors.anchoredPlaneSpanning(id, own, corners);
                judgedIn = own;
            }
        }
        if (anchored == null) return;
        double worstDepth = 0.0;
        for (Vector3d corner : corners) {
            double departed = -((corner.x - anchored.point().x) * anchored.keep().x
                    + (corner.y - anchored.point().y) * anchored.keep().y
                    + (corner.z - anchored.point().z) * anchored.keep().z);
            if (departed <= MIC$DEPARTED_REPORT_DEPTH) continue;
            // A corner survives when no cut can be applied, none was requested, or it is on the
            // cut's kept side.
            boolean survives = !clipCapable
                    || equation == null
                    || equation[0] * (corner.x - cameraX) + equation[1] * (corner.y - cameraY)
                    + equation[2] * (corner.z - cameraZ) + equation[3] > 0.0;
            if (survives) worstDepth = Math.max(worstDepth, departed);
        }
        if (worstDepth <= MIC$DEPARTED_REPORT_DEPTH) return;
        // Without a clipping uniform, a layer with no geometry of this hull draws nothing anyway.
        if (!clipCapable && mic$layerHasNoGeometry(layer)) return;
        Portal pass = PortalRendering.isRendering() ? PortalRendering.getRenderingPortal() : null;
        Portal projection = SubLevelStraddleState.projectionPortalFor(subLevel);
        String path = SubLevelStraddleState.clipOverride() != null ? "restoration re-draw"
                : projection != null ? "back-projected image through portal " + projection.getUUID()
                : "direct draw";
        SubLevelStraddleDiagnostics.noteAlways(
                "DEPARTED-SIDE DRAW: hull {} keeps up to {} block(s) past its recorded crossing plane in {} - path: {}{}, cut: {}, layer {}",
                id, String.format(Locale.ROOT, "%.2f", worstDepth), judgedIn, path,
                pass == null ? " (main pass)" : " inside the pass of portal " + pass.getUUID(),
                !clipCapable ? "IMPOSSIBLE - this layer's shader has no clipping uniform"
                        : equation == null ? "NONE REQUESTED - the crossing state produced no plane"
                        : "applied, and it keeps this geometry",
                layer);
        } catch (Throwable ignored) {
            // Diagnostics only: a failed audit must never affect the draw.
        }
    }

    /** Whether none of the hull's compiled sections holds geometry for {@code layer}. */
    @Unique
    private boolean mic$layerHasNoGeometry(RenderType layer) {
        for (SectionRenderDispatcher.RenderSection section : ((VanillaChunkedSubLevelRenderData) (Object) this).allRenderSections()) {
            SectionRenderDispatcher.CompiledSection compiled = section.compiled.get();
            if (!compiled.isEmpty(layer)) return false;
        }
        return true;
    }

    /** Per-hull nanotime since which a hull with pick appearances has been drawn unclipped with no
     *  portal and no anchored plane; used to report the case once it persists. */
    @Unique
    private static final ConcurrentHashMap<UUID, Long> MIC$UNCLIPPED_SINCE = new ConcurrentHashMap<>();

    /** Margin by which geometry must lie on the far side of a plane to count as behind or across it. */
    @Unique
    private static final double MIC$NEAR_PLANE_MARGIN = 0.05;

    /** True when every corner of the hull's posed bounds lies behind the plane (by less than the
     *  margin on its kept side), so the whole draw can be dropped. */
    @Unique
    private static boolean mic$whollyBehindPlane(ClientSubLevel subLevel, Pose3dc renderPose, double[] equation,
                                                 double cameraX, double cameraY, double cameraZ) {
        Vector3d[] corners = SubLevelStraddle.posedCorners(subLevel, renderPose);
        if (corners == null) return false;
        double maxSupport = -Double.MAX_VALUE;
        for (Vector3d corner : corners) {
            maxSupport = Math.max(maxSupport, equation[0] * (corner.x - cameraX) + equation[1] * (corner.y - cameraY)
                    + equation[2] * (corner.z - cameraZ) + equation[3]);
        }
        return maxSupport < MIC$NEAR_PLANE_MARGIN;
    }

    /** True when the current portal pass exits through the hull's anchored crossing plane and looks
     *  onto its departed side, so everything it could show is the half that belongs elsewhere. */
    @Unique
    private static boolean mic$passShowsOnlyDepartedHalf(ClientSubLevel subLevel, Pose3dc renderPose) {
        try {
            Portal pass = PortalRendering.getRenderingPortal();
            Minecraft minecraft = Minecraft.getInstance();
            if (pass == null || minecraft.level == null) return false;
            SubLevelTransitAnchors.AnchoredPlane anchored = SubLevelTransitAnchors.anchoredPlaneSpanning(
                    subLevel.getUniqueId(), minecraft.level.dimension(),
                    SubLevelStraddle.posedCorners(subLevel, renderPose));
            if (anchored == null) return false;
            Vec3 exit = pass.transformLocalVecNonScale(pass.getNormal().scale(-1));
            Vec3 destPos = pass.getDestPos();
            return destPos.distanceToSqr(anchored.point()) < 4.0D
                    && Math.abs(anchored.keep().dot(exit)) > 0.9D
                    && Math.abs(anchored.keep().dot(destPos.subtract(anchored.point()))) < 0.5D
                    && anchored.keep().dot(exit) < 0.0D;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** For a hull with no recorded crossing side that straddles the destination plane of the current
     *  pass: if the pass opens onto the pivot's own side, it could only show the half belonging to the
     *  other frame, so the draw shows nothing. Otherwise {@code null}. */
    @Unique
    private static double[] mic$backDoorFallback(ClientSubLevel subLevel, Pose3dc renderPose) {
        try {
            Portal pass = PortalRendering.getRenderingPortal();
            if (pass == null) return null;
            Vector3d[] corners = SubLevelStraddle.posedCorners(subLevel, renderPose);
            if (corners == null) return null;
            Vec3 exit = pass.transformLocalVecNonScale(pass.getNormal().scale(-1));
            Vec3 destPos = pass.getDestPos();
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (Vector3d corner : corners) {
                double along = (corner.x - destPos.x) * exit.x + (corner.y - destPos.y) * exit.y
                        + (corner.z - destPos.z) * exit.z;
                min = Math.min(min, along);
                max = Math.max(max, along);
            }
            double margin = MIC$NEAR_PLANE_MARGIN;
            // The hull must straddle the destination plane.
            if (min > -margin || max < margin) return null;
            // The pivot must lie on the side the pass opens onto.
            Vector3dc pivot = subLevel.logicalPose().position();
            double pivotSide = (pivot.x() - destPos.x) * exit.x + (pivot.y() - destPos.y) * exit.y
                    + (pivot.z() - destPos.z) * exit.z;
            if (pivotSide <= 0.0) return null;
            SubLevelStraddleDiagnostics.noteAlways(
                    "BACK-DOOR SUPPRESSED: hull {} spans the destination plane of the pass through portal {} with no recorded crossing side, and the pass opens onto the pivot's own side - everything it could show is the half that belongs at the other frame, so it draws nothing",
                    subLevel.getUniqueId(), pass.getUUID());
            return MIC$DRAW_NOTHING;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The clip equation for a direct draw inside a portal pass, from the straddled portal's recorded
     * keep direction or, failing that, the anchored crossing plane spanning the hull (with
     * {@link #mic$backDoorFallback} when there is none). When the pass exits through that same plane,
     * the draw shows nothing if the pass looks onto the departed side and is left unclipped otherwise.
     */
    @Unique
    private static double[] mic$inPassResidentEquation(ClientSubLevel subLevel, Pose3dc renderPose,
                                                       double cameraX, double cameraY, double cameraZ) {
        Portal straddled = SubLevelStraddle.findStraddledPortal(subLevel, renderPose);
        Vec3 planePoint = null;
        Vec3 keep = null;
        if (straddled != null && straddled.level() != null) {
            planePoint = straddled.getOriginPos();
            keep = SubLevelTransitAnchors.keepDirectionAt(subLevel, straddled.level().dimension(),
                    planePoint, straddled.getNormal());
        }
        if (keep == null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return null;
            SubLevelTransitAnchors.AnchoredPlane anchored = SubLevelTransitAnchors.anchoredPlaneSpanning(
                    subLevel.getUniqueId(), minecraft.level.dimension(),
                    SubLevelStraddle.posedCorners(subLevel, renderPose));
            if (anchored == null) return mic$backDoorFallback(subLevel, renderPose);
            planePoint = anchored.point();
            keep = anchored.keep();
        }
        Portal pass = PortalRendering.getRenderingPortal();
        if (pass != null) {
            Vec3 exit = pass.transformLocalVecNonScale(pass.getNormal().scale(-1));
            Vec3 destPos = pass.getDestPos();
            boolean samePlane = destPos.distanceToSqr(planePoint) < 4.0
                    && Math.abs(keep.dot(exit)) > 0.9
                    && Math.abs(keep.dot(destPos.subtract(planePoint))) < 0.5;
            if (samePlane) {
                return keep.dot(exit) < 0.0 ? MIC$DRAW_NOTHING : null;
            }
        }
        return SubLevelClipPlane.equationKeeping(planePoint, keep, cameraX, cameraY, cameraZ);
    }

    @Unique
    private static double[] mic$anchoredEquation(ClientSubLevel subLevel, Pose3dc renderPose, Portal portal, boolean projecting,
                                                 double cameraX, double cameraY, double cameraZ) {
        Level portalLevel = portal.level();
        if (portalLevel != null) {
            Vec3 keep = SubLevelTransitAnchors.keepDirectionAt(subLevel, portalLevel.dimension(),
                    portal.getOriginPos(), portal.getNormal());
            if (keep != null) return SubLevelClipPlane.equationKeeping(portal, keep, cameraX, cameraY, cameraZ);
        }
        if (projecting) {
            Vector3dc pivot = subLevel.logicalPose().position();
            Vec3 mapped = portal.inverseTransformPoint(new Vec3(pivot.x(), pivot.y(), pivot.z()));
            Vec3 normal = portal.getNormal();
            Vec3 origin = portal.getOriginPos();
            double side = normal.dot(mapped.subtract(origin));
            if (Math.abs(side) > 1.0e-9) {
                // Keep the side opposite the pivot's image on the source side of the portal.
                Vec3 keep = side > 0.0 ? normal.scale(-1) : normal;
                return SubLevelClipPlane.equationKeeping(portal, keep, cameraX, cameraY, cameraZ);
            }
        }
        if (!projecting)
            SubLevelStraddleDiagnostics.noteAlways("camera-side FALLBACK for direct draw of hull {} at portal {} (no recorded entry side)",
                    subLevel.getUniqueId(), portal.getUUID());
        return SubLevelClipPlane.sourceEquation(portal, renderPose, cameraX, cameraY, cameraZ);
    }
}
