package dev.cynera.simulated.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.cynera.immersive_portals_sable.mixin.SubLevelContainerUuidAccessor;
import dev.cynera.immersive_portals_sable.render.SubLevelStraddle;
import dev.cynera.immersive_portals_sable.transit.SubLevelClientDimensions;
import dev.cynera.immersive_portals_sable.transit.SubLevelCrossingPick;
import dev.cynera.immersive_portals_sable.transit.SubLevelTransitAnchors;
import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Position;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Client-side hooks that let the physics staff work through portals.
 */
@Mixin(PhysicsStaffClientHandler.class)
public abstract class PhysicsStaffClientHandlerMixin {

    /// Copy swaps: when the held hull is removed but a live copy with the
    /// same id exists in a loaded level, adopt that copy instead of ending
    /// the grab.
    @Shadow(remap = false)
    private PhysicsStaffClientHandler.ClientDragSession dragSession;

    @WrapOperation(method = "tick",
                   at = @At(value = "INVOKE",
                            target = "Ldev/ryanhcode/sable/sublevel/SubLevel;isRemoved()Z"))
    private boolean mic$surviveCopySwaps(SubLevel held, Operation<Boolean> original) {
        if (!original.call(held)) {
            return false;
        }
        PhysicsStaffClientHandler.ClientDragSession session = this.dragSession;
        if (session == null || session.dragSubLevel() != held) {
            return true;
        }
        SubLevel live = mic$liveCopyOf(held.getUniqueId());
        if (live == null || live == held) {
            return true;      // genuinely gone
        }
        // Re-point the session at the live copy; the grabbed point is kept
        // in the hull's own frame, so the grip stays put.
        this.dragSession = new PhysicsStaffClientHandler.ClientDragSession(
                live, session.dragLocalAnchor(), session.dragOrientation(), session.distance());
        return false;
    }

    @Unique
    private static SubLevel mic$liveCopyOf(UUID id) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null) {
            return null;
        }
        for (Level level : SubLevelClientDimensions.loadedLevelsAround(current)) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container instanceof SubLevelContainerUuidAccessor accessor
                    && accessor.mic$getSubLevelsByUUID().get(id)
                       instanceof SubLevel copy && !copy.isRemoved()) {
                return copy;
            }
        }
        return null;
    }

    /// Item-use pick: the stock result first; a portal crossed in front of
    /// it is followed and the destination ray-cast, and a nearer hit there
    /// wins.
    @WrapOperation(method = "onItemUsed",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/client/player/LocalPlayer;pick(DFZ)Lnet/minecraft/world/phys/HitResult;"))
    private HitResult mic$pickThroughPortals(LocalPlayer player, double range, float partialTick,
                                             boolean hitFluids, Operation<HitResult> original) {
        HitResult stock = original.call(player, range, partialTick, hitFluids);
        try {
            return mic$refineWithPortalLeg(player, range, partialTick, stock);
        } catch (Throwable t) {
            return stock;
        }
    }

    @Unique
    private static HitResult mic$refineWithPortalLeg(LocalPlayer player, double range,
                                                     float partialTick, HitResult stock) {
        Level level = player.level();
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 dir = player.getViewVector(partialTick);
        Vec3 end = eye.add(dir.scale(range));
        double stockT = Double.MAX_VALUE;
        if (stock != null && stock.getType() != HitResult.Type.MISS) {
            if (Math.abs(stock.getLocation().x) > 1.0E6) {
                return stock;
            }
            stockT = eye.distanceTo(stock.getLocation());
        }

        Portal entry = null;
        double entryT = Double.MAX_VALUE;
        for (Portal portal : SubLevelStraddle
                .transitablePortalsIn(level, new AABB(eye, end).inflate(1.0))) {
            Vec3 n = portal.getNormal();
            double denom = dir.dot(n);
            if (denom >= -1.0E-6) {
                continue;
            }
            Vec3 origin = portal.getOriginPos();
            double t = n.dot(origin.subtract(eye)) / denom;
            if (t <= 1.0E-4 || t >= Math.min(stockT, range)) {
                continue;
            }
            Vec3 hit = eye.add(dir.scale(t));
            Vec3 rel = hit.subtract(origin);
            double halfW = portal.getWidth() / 2.0;
            double halfH = portal.getHeight() / 2.0;
            if (Math.abs(rel.dot(portal.getAxisW())) > halfW + 0.1
                    || Math.abs(rel.dot(portal.getAxisH())) > halfH + 0.1) {
                continue;
            }
            if (t < entryT) {
                entryT = t;
                entry = portal;
            }
        }
        if (entry == null) {
            return stock;
        }
        Level dest = entry.getDestinationWorld();
        if (dest == null) {
            return stock;
        }
        // Clip the destination's appearances along the remaining segment,
        // mapped through the portal.
        Vec3 entryEye = eye.add(dir.scale(entryT));
        double legBase = entryT;
        Vec3 destEye = entry.transformPoint(entryEye);
        Vec3 mappedEnd = entry.transformPoint(end);
        SubLevelCrossingPick.Candidate best = SubLevelCrossingPick.clipAppearances(
                dest, destEye, mappedEnd, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player, legBase);
        if (best == null || best.hit() == null || best.hit().getType() == HitResult.Type.MISS) {
            return stock;
        }
        // Only take the hit when it is nearer than the stock result and in range.
        double t1 = legBase + best.distance();
        if (t1 >= Math.min(stockT, range)) {
            return stock;
        }
        return best.hit();
    }

    /// Containing-hull fallback: the client helper only sees the current
    /// level's container, so ask every loaded level.
    @WrapOperation(method = "onItemUsed",
                   at = @At(value = "INVOKE",
                            target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getContainingClient(Lnet/minecraft/core/Position;)Ldev/ryanhcode/sable/sublevel/ClientSubLevel;"))
    private ClientSubLevel mic$acquireAcrossContainers(ActiveSableCompanion helper,
                                                       Position pos,
                                                       Operation<ClientSubLevel> original) {
        ClientSubLevel own = original.call(helper, pos);
        if (own != null) {
            return own;
        }
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null) {
            return null;
        }
        return SubLevelCrossingPick.containingAcrossLevels(current, new Vec3(pos.x(), pos.y(), pos.z()))
                instanceof ClientSubLevel cs ? cs : null;
    }

    /// Through-a-portal hold distance: when the grabbed hull lives in another
    /// dimension, measure from the eye to the grab point mapped into the
    /// viewer's level; same-dimension grabs keep the stock distance.
    @WrapOperation(method = "startDraggingSubLevel",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/world/phys/Vec3;distanceTo(Lnet/minecraft/world/phys/Vec3;)D"))
    private double mic$holdAtPerceivedDistance(Vec3 eye, Vec3 anchorWorld,
                                               Operation<Double> original,
                                               @Local(argsOnly = true) SubLevel hull) {
        double stock = original.call(eye, anchorWorld);
        try {
            ClientLevel viewer = Minecraft.getInstance().level;
            Level hullLevel = hull == null ? null : hull.getLevel();
            if (viewer == null || hullLevel == null
                    || hullLevel.dimension() == viewer.dimension()) {
                return stock;
            }
            Vec3 mapped = mic$mapInto(viewer, hullLevel.dimension(),
                    anchorWorld, Minecraft.getInstance().player == null
                            ? eye : Minecraft.getInstance().player.position());
            return mapped == null ? stock : eye.distanceTo(mapped);
        } catch (Throwable t) {
            return stock;
        }
    }

    /// Hull resolved for the beam being rendered, read back when the beam's
    /// end point is transformed.
    @Unique
    private static final ThreadLocal<ClientSubLevel> MIC$BEAM_HULL = new ThreadLocal<>();

    // (a) Beam owner: ClientLevel.getPlayerByUUID only searches the rendered
    // level, so fall back to the local player and then every other loaded
    // client level.
    @WrapOperation(method = "lambda$onRender$3",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/client/multiplayer/ClientLevel;getPlayerByUUID(Ljava/util/UUID;)Lnet/minecraft/world/entity/player/Player;"))
    private static Player mic$resolveBeamOwnerAcrossLevels(
            ClientLevel level, UUID owner, Operation<Player> original) {
        Player stock = original.call(level, owner);
        if (stock != null) {
            return stock;
        }
        LocalPlayer self = Minecraft.getInstance().player;
        if (self != null && owner.equals(self.getUUID())) {
            return self;
        }
        for (Level loaded : SubLevelClientDimensions.loadedLevelsAround(level)) {
            if (loaded == level) {
                continue;
            }
            Player found = loaded.getPlayerByUUID(owner);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // (b) Beam hull: resolve the containing hull across loaded levels and
    // capture it for the end mapping below.
    @WrapOperation(method = "lambda$onRender$3",
                   at = @At(value = "INVOKE",
                            target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getContainingClient(Lnet/minecraft/core/Position;)Ldev/ryanhcode/sable/sublevel/ClientSubLevel;"))
    private static ClientSubLevel mic$resolveBeamHullAcrossLevels(
            ActiveSableCompanion helper, Position pos,
            Operation<ClientSubLevel> original) {
        ClientSubLevel hull = original.call(helper, pos);
        ClientLevel rendered = Minecraft.getInstance().level;
        if (hull == null && rendered != null
                && SubLevelCrossingPick.containingAcrossLevels(
                        rendered, new Vec3(pos.x(), pos.y(), pos.z())) instanceof ClientSubLevel cs) {
            hull = cs;
        }
        if (hull == null) {
            MIC$BEAM_HULL.remove();
            return null;
        }
        // During a portal pass, skip the beam when the grip lies on the
        // wrong side of the portal's keep direction for this hull.
        try {
            if (PortalRendering.isRendering()) {
                Portal pass = PortalRendering.getRenderingPortal();
                if (pass != null) {
                    Vec3 exit = pass.transformLocalVecNonScale(pass.getNormal().scale(-1));
                    Vec3 keep = SubLevelTransitAnchors.keepDirectionAt(
                            hull, pass.getDestDim(), pass.getDestPos(), exit);
                    if (keep != null) {
                        Vec3 grip = hull.renderPose(1.0f)
                                .transformPosition(new Vec3(pos.x(), pos.y(), pos.z()));
                        if (grip.subtract(pass.getDestPos()).dot(keep) < 0) {
                            MIC$BEAM_HULL.remove();
                            return null;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        MIC$BEAM_HULL.set(hull);
        return hull;
    }

    // (c) Beam end: a grip on a hull in another dimension is mapped back
    // into the rendered level so the beam ends at the grip.
    @WrapOperation(method = "lambda$onRender$3",
                   at = @At(value = "INVOKE",
                            target = "Ldev/ryanhcode/sable/companion/math/Pose3dc;transformPosition(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"))
    private static Vec3 mic$beamEndInRenderedLevel(Pose3dc pose, Vec3 plotEnd,
                                                   Operation<Vec3> original) {
        Vec3 endWorld = original.call(pose, plotEnd);
        ClientSubLevel hull = MIC$BEAM_HULL.get();
        MIC$BEAM_HULL.remove();
        try {
            ClientLevel rendered = Minecraft.getInstance().level;
            Level hullLevel = hull == null ? null : hull.getLevel();
            if (rendered == null || hullLevel == null
                    || hullLevel.dimension() == rendered.dimension()) {
                return endWorld;
            }
            Vec3 mapped = mic$mapInto(rendered, hullLevel.dimension(),
                    endWorld, mic$cameraPosition());
            return mapped == null ? endWorld : mapped;
        } catch (Throwable t) {
            return endWorld;
        }
    }

    // (d) Beam tip: an owner in another dimension has the staff tip mapped
    // into the rendered level, through the portal being rendered when it
    // leads from the owner's dimension.
    @WrapOperation(method = "lambda$onRender$3",
                   at = @At(value = "INVOKE",
                            target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffClientHandler;getStaffFocusPos(Lnet/minecraft/world/entity/player/Player;ZF)Lnet/minecraft/world/phys/Vec3;"))
    private static Vec3 mic$beamTipInRenderedLevel(Player owner, boolean active, float partialTicks,
                                                   Operation<Vec3> original) {
        Vec3 tip = original.call(owner, active, partialTicks);
        try {
            ClientLevel rendered = Minecraft.getInstance().level;
            if (rendered == null || owner.level() == null
                    || owner.level().dimension() == rendered.dimension()) {
                return tip;
            }
            if (PortalRendering.isRendering()) {
                Portal pass = PortalRendering.getRenderingPortal();
                if (pass != null && pass.level() != null
                        && pass.level().dimension() == owner.level().dimension()) {
                    return pass.transformPoint(tip);
                }
            }
            Vec3 mapped = mic$mapInto(rendered, owner.level().dimension(),
                    tip, mic$cameraPosition());
            return mapped == null ? tip : mapped;
        } catch (Throwable t) {
            return tip;
        }
    }

    @Unique
    private static Vec3 mic$cameraPosition() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    /// Maps a point from sourceDim's world into the rendered level through
    /// the portal leading to sourceDim whose origin is nearest to cameraPos
    /// (within 48 blocks); null when there is none.
    @Unique
    private static Vec3 mic$mapInto(Level rendered, ResourceKey<Level> sourceDim,
                                    Vec3 point, Vec3 cameraPos) {
        try {
            Portal best = null;
            double score = Double.MAX_VALUE;
            for (Portal portal : SubLevelStraddle
                    .transitablePortalsIn(rendered, new AABB(cameraPos, cameraPos).inflate(48.0))) {
                if (portal.getDestDim() != sourceDim) {
                    continue;
                }
                double d = portal.getOriginPos().distanceToSqr(cameraPos);
                if (d < score) {
                    score = d;
                    best = portal;
                }
            }
            return best == null ? null : best.inverseTransformPoint(point);
        } catch (Throwable t) {
            return null;
        }
    }

}
