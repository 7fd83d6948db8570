/*
 * Wraps the sub-level allocation in the client's start-tracking packet handler. If a ghost pose
 * exists and lies within a speed-dependent distance of the packet's pose, the packet pose is
 * overwritten with the ghost's, and the offset between them is kept for a glide. Any sub-level
 * still in the plot slot and stale copies of the UUID are then evicted. After allocation the mesh
 * handover starts, with the glide registered first when a seam was seeded.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.transit.SubLevelPortalTransitClient;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Evicts stale copies before a tracked sub-level is allocated, and continues a transit
 * replacement from the ghost's displayed pose when it is close enough to be a seam.
 */
@Mixin(
    value = ClientboundStartTrackingSubLevelPacket.class,
    remap = false
)
public abstract class StartTrackingStaleSlotMixin {
    /**
     * Seed the ghost's displayed pose before the replacement can be observed.
     *
     * @see SubLevelPortalTransitClient#beginMeshHandover
     */
    @WrapOperation(
        method = "handle",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/api/sublevel/ClientSubLevelContainer;"
                + "allocateSubLevel(Ljava/util/UUID;IILdev/ryanhcode/sable/companion/math/Pose3d;)"
                + "Ldev/ryanhcode/sable/sublevel/SubLevel;"
        )
    )
    private SubLevel mic$evictStaleSlotFirst(
        final ClientSubLevelContainer container,
        final UUID subLevelId,
        final int plotX,
        final int plotZ,
        final Pose3d lastPose,
        final Operation<SubLevel> original
    ) {
        // Without a ghost pose every seam and handover step below is skipped, and only stale
        // eviction and allocation run.
        final Pose3d ghostPose = SubLevelPortalTransitClient.peekGhostDisplayedPose(subLevelId);
        boolean seamSeeded = false;
        Vector3d seamPositionOffset = null;
        Quaterniond seamRotationOffset = null;
        int seamGlideTicks = 0;
        if (ghostPose != null) {
            final double gap = Math.sqrt(ghostPose.position().distanceSquared(lastPose.position()));
            final double speedPerTick = SubLevelPortalTransitClient.peekGhostSpeedPerTick(subLevelId);
            // The bound is 46 + 30 × speed, capped at 96 blocks: a still ghost allows gaps under
            // 46, a speed of 0.5 per tick allows under 61, and any speed above about 1.67 reaches
            // the cap.
            final double allowed = Math.min(96.0, 12.0 + speedPerTick * 30.0 + 34.0);
            if (gap < allowed) {
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                        + "TRANSIT: handover seam for {} - replacement continues from the ghost's displayed "
                        + "pose ({} block(s) from the sync pose; speed {}/t, bound {}).",
                    subLevelId, String.format("%.2f", gap), String.format("%.2f", speedPerTick), String.format("%.0f", allowed)
                );
                // Render transformation from the actual sync pose to the old display.
                seamPositionOffset = new Vector3d(ghostPose.position()).sub(lastPose.position());
                // The ghost orientation times the conjugate of the sync orientation (its inverse
                // for unit quaternions) is the rotation that turns the sync orientation into the
                // displayed one; normalize stops rounding from drifting its length.
                seamRotationOffset = new Quaterniond(ghostPose.orientation())
                    .mul(new Quaterniond(lastPose.orientation()).conjugate()).normalize();
                // Glide length grows with the gap, at least two ticks.
                seamGlideTicks = Math.max(2, (int) Math.ceil(gap / 1.5));
                // Both offsets must be taken before these lines overwrite lastPose in place, or
                // they would come out as zero and identity. The same object reaches the allocation
                // below, so the new sub-level starts at the ghost's pose. Glide length for a
                // 1-block gap is max(2, ceil(0.67)) = 2 ticks; for 9 blocks it is 6.
                lastPose.position().set(ghostPose.position());
                lastPose.orientation().set(ghostPose.orientation());
                seamSeeded = true;
            } else {
                // A gap at or above the bound leaves the packet pose untouched; a plain mesh
                // handover still starts after allocation.
                ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                        + "TRANSIT: handover for {} NOT seam-bridged - ghost displayed pose is {} blocks from the "
                        + "sync pose (speed {}/t, bound {}; different place, not a seam).",
                    subLevelId, String.format("%.1f", gap), String.format("%.2f", speedPerTick), String.format("%.0f", allowed)
                );
            }
        }
        if (ghostPose != null) {
            // Marked before eviction and allocation, whether or not a seam was seeded.
            SubLevelPortalTransitClient.markMeshHandoverIntent(subLevelId);
        }
        // A slot still occupied by another sub-level is stale: drop its chunks and remove it.
        final SubLevel stale = container.getSubLevel(plotX, plotZ);
        // The allocation below targets this same plot slot, so an occupant is removed first; its
        // plot chunks are dropped only when a client level is loaded.
        if (stale != null) {
            ImmersivePortalsSablePatch.LOGGER.warn(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "client plot slot ({}, {}) still held stale sub-level {} when a fresh sync for {} arrived "
                    + "(a removal was lost across a dimension change) - evicting the stale copy.",
                plotX,
                plotZ,
                stale.getUniqueId(),
                subLevelId
            );
            if (Minecraft.getInstance().level != null) {
                SubLevelPortalTransitClient.dropPlotChunks(Minecraft.getInstance().level, stale);
            }
            container.removeSubLevel(plotX, plotZ, SubLevelRemovalReason.UNLOADED);
        }
        // Copies with the same UUID held elsewhere are passed to removeStaleCopiesElsewhere before
        // the new allocation.
        SubLevelPortalTransitClient.removeStaleCopiesElsewhere(subLevelId, container);
        ImmersivePortalsSablePatch.LOGGER.info(
            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                + "client allocating tracked sub-level {} at slot ({}, {}).",
            subLevelId,
            plotX,
            plotZ
        );
        // If the result is not a ClientSubLevel, neither branch below runs and no handover begins;
        // the two branches exclude each other through seamSeeded.
        final SubLevel allocated = original.call(container, subLevelId, plotX, plotZ, lastPose);
        // Replacement without a seam: only the mesh handover.
        if (ghostPose != null && !seamSeeded && allocated instanceof ClientSubLevel client) {
            SubLevelPortalTransitClient.beginMeshHandover(subLevelId, client);
        }
        // Seam: register the glide AND start the mesh handover together.
        if (seamSeeded && allocated instanceof ClientSubLevel seamClient) {
            // The interpolation tick is rounded down, e.g. 40.7 gives 40. A snapshot at tick 39
            // holding a copy of the current pose gives the interpolator a starting sample, and the
            // glide is registered from tick 40 over the computed tick count.
            final int seedTick = (int) Math.floor(container.getInterpolation().mostRecentInterpolationTick);
            // Seed the interpolator one tick before the current interpolation tick with the seeded pose.
            seamClient.getInterpolator().receiveSnapshot(seedTick - 1, new Pose3d(seamClient.lastPose()));
            SubLevelPortalTransitClient.registerSeamGlide(
                seamClient.getInterpolator(), seamPositionOffset, seamRotationOffset, seedTick, seamGlideTicks
            );
            // The glide is registered before this call, so both are in place together.
            SubLevelPortalTransitClient.beginMeshHandover(subLevelId, seamClient);
        }
        return allocated;
    }
}
