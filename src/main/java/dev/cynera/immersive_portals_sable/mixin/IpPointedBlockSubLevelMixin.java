/*
 * Makes Immersive Portals' client block pointing treat blocks on sub-level hulls, which sit at
 * plot coordinates, as ordinary local targets. Three static hooks on BlockManipulationClient share
 * state through the client's hitResult and the static remoteHitResult and remotePointedDim fields.
 * The through-portal hook can do one of two things: replace the local hit with a hull hit seen
 * through a portal, or restore a nearer direct hit. The pointed-block hook clears the remote
 * pointing state when the local hit lies in a hull. The distance hook reports a camera-to-hit
 * distance for hull hits.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelCrossingPick;
import dev.cynera.immersive_portals_sable.transit.SubLevelHomeContainerSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.block_manipulation.BlockManipulationClient;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * remap = false because the targets are Immersive Portals' own members, so Mixin must not remap
 * their names.
 */
@Mixin(value = BlockManipulationClient.class, remap = false)
public abstract class IpPointedBlockSubLevelMixin {
    /**
     * A local block hit inside a sub-level hull (plot coordinates) is the pointed target: clear
     * Immersive Portals' remote pointing state so it does not compete with the local hit.
     */
    @Inject(method = "updatePointedBlock", at = @At("TAIL"))
    private static void mic$plotTargetsAreLocal(float tickDelta, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // Only a block hit in a loaded level can be a plot target; a null hit result, a miss or an
        // entity hit leaves upstream state untouched.
        if (client.level == null || !(client.hitResult instanceof BlockHitResult hit)
            || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        // cheap plot-coordinate filter first: ordinary world terrain bails here before the hull lookup
        if (Math.abs(hit.getLocation().x) <= 1e6) {
            return;
        }
        // A non-null hull from containingAcrossLevels marks the hit as sub-level owned; it is
        // computed before the probe so the log can report whether the state gets cleared.
        boolean localOwned =
            SubLevelCrossingPick.containingAcrossLevels(client.level, hit.getLocation()) != null;
        // Diagnostic only: runs when the probe environment variable was set at class load and a
        // remote dimension is still pointed, meaning both targets compete.
        if (MIC$FRAME_PROBE && BlockManipulationClient.remotePointedDim != null) {
            long now = System.nanoTime();
            // Rate limit of 500,000,000 ns, half a second; at 60 frames per second that is roughly
            // one logged frame in 30.
            if (now - mic$lastFrameProbeNanos > 500_000_000L) {
                mic$lastFrameProbeNanos = now;
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] pointed-state probe: plot target {} with remote-pointing SET ({}) -> {}.",
                    hit.getBlockPos().toShortString(), BlockManipulationClient.remotePointedDim.location(),
                    localOwned ? "cleared" : "left (owns no hull)");
            }
        }
        if (!localOwned) {
            return;
        }
        // Both remote fields are cleared together so Immersive Portals keeps no remote target and
        // the local hull hit alone drives interaction.
        BlockManipulationClient.remoteHitResult = null;
        BlockManipulationClient.remotePointedDim = null;
    }

    /**
     * Read once at class initialisation; setting the variable later has no effect.
     */
    @Unique
    private static final boolean MIC$FRAME_PROBE =
        System.getenv("CYNERA_PICK_PROBE") != null;
    /**
     * Time of the last probe line, shared by every call because it is static.
     */
    @Unique
    private static long mic$lastFrameProbeNanos;

    /**
     * For block hits inside a sub-level hull, report the honest camera-to-hit distance instead of
     * the raw distance between plot coordinates and the world-frame camera. Other hits keep the
     * upstream result.
     */
    @Inject(method = "getCurrentTargetDistance", at = @At("HEAD"), cancellable = true)
    private static void mic$honestTargetDistance(CallbackInfoReturnable<Double> cir) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null || !(client.hitResult instanceof BlockHitResult hit)
            || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        // Hits outside any hull return without setting a value, so upstream computes the distance
        // as usual.
        if (SubLevelCrossingPick.containingAcrossLevels(level, hit.getLocation()) == null) {
            return;
        }
        Vec3 eye = client.gameRenderer.getMainCamera().getPosition();
        // setReturnValue cancels upstream, so its distance between plot coordinates and the
        // world-frame camera is never used for hull hits.
        cir.setReturnValue(SubLevelCrossingPick.honestDistanceTo(level, eye, hit));
    }

    /**
     * Also picks sub-level hulls seen through a portal. The nearer of the through-portal hull hit
     * and a restorable direct hit wins; a hull hit behind upstream's remote block hit is ignored.
     */
    @Inject(method = "updateTargetedBlockThroughPortal",
        at = @At("TAIL"))
    private static void mic$remoteSubLevelTarget(Vec3 cameraPos, Vec3 viewVector,
                                                 ResourceKey<Level> playerDim, double nearClipDistance,
                                                 double farClipDistance,
                                                 Portal portal,
                                                 CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // Without a loaded destination level, or without a player for the clip context, upstream's
        // remote result stands.
        ClientLevel destLevel = ClientWorldLoader.getWorld(portal.getDestDim());
        if (destLevel == null || client.player == null) {
            return;
        }
        // The ray runs from nearClipDistance to farClipDistance along the view and is mapped by
        // the portal's transform, so the clip happens in destination coordinates.
        Vec3 from = portal.transformPoint(cameraPos.add(viewVector.scale(nearClipDistance)));
        Vec3 to = portal.transformPoint(cameraPos.add(viewVector.scale(farClipDistance)));
        // The candidate's distance is measured from from, not from the camera; that is why
        // nearClipDistance is added back before comparing with camera distances.
        SubLevelCrossingPick.Candidate candidate = SubLevelCrossingPick.clipAppearances(
            destLevel, from, to,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, client.player,
            nearClipDistance);
        SubLevelCrossingPick.Picked direct = SubLevelCrossingPick.freshPicked(client.level);
        // a direct hit not through a portal and no farther than the portal itself can be restored
        boolean directRestorable = direct != null && direct.hit() != null && !direct.throughPortal()
            && direct.honestDistance() <= nearClipDistance + 0.25;
        // Double.MAX_VALUE makes a missing side lose every comparison.
        double directDistance = directRestorable ? direct.honestDistance() : Double.MAX_VALUE;
        double hullDistance = candidate != null
            ? candidate.distance() + nearClipDistance : Double.MAX_VALUE;
        // Written as !(direct <= hull), so the direct hit wins ties. Example with nearClip 1.5: a
        // hull hit at 1.0 gives 2.5, direct at 3.0 loses and the hull path runs; with direct at
        // 2.0 the direct hit is restored.
        if (candidate != null && !(directDistance <= hullDistance)) {
            double remoteDistance = Double.MAX_VALUE;
            // Upstream's remote hit only counts while it is still a block hit on a non-air
            // destination block; its distance is taken from from, the same frame as the candidate.
            if (BlockManipulationClient.remoteHitResult instanceof BlockHitResult remote
                && remote.getType() == HitResult.Type.BLOCK
                && !destLevel.getBlockState(remote.getBlockPos()).isAir()) {
                remoteDistance = from.distanceTo(remote.getLocation());
            }
            // A hull hit at or behind upstream's remote block loses; returning here also skips
            // restoring the direct hit.
            if (candidate.distance() >= remoteDistance) {
                return;
            }
            // Cross-dimension hull hits are applied only when SubLevelHomeContainerSync is
            // enabled; otherwise they are dropped, logged only under the probe.
            boolean sameDimension = client.level != null && portal.getDestDim() == client.level.dimension();
            if (!sameDimension && !SubLevelHomeContainerSync.enabled()) {
                if (System.getenv("CYNERA_PICK_PROBE") != null) {
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] pick probe: cross-dimension hull appearance through {} ignored (not interactable).",
                        portal.getUUID());
                }
            } else {
                // The hull hit becomes the client's local hit and remote pointing is cleared so
                // the two targets do not compete.
                client.hitResult = candidate.hit();
                BlockManipulationClient.remoteHitResult = null;
                BlockManipulationClient.remotePointedDim = null;
            }
            // Reached whether the hull hit was applied or dropped, so the direct hit is not
            // restored on this path.
            return;
        }
        // Reached when there is no hull candidate or the direct hit is at least as near; the
        // restorable direct hit then overrides whatever upstream set.
        if (directRestorable) {
            client.hitResult = direct.hit();
            BlockManipulationClient.remoteHitResult = null;
            BlockManipulationClient.remotePointedDim = null;
        }
    }
}
