package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

import qouteall.imm_ptl.core.mc_utils.ServerTaskList;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Re-homes a sub-level piece that split off a parent straddling a portal.
 *
 * <p>For each piece it looks for the doorway the parent straddles where most of the piece's
 * blocks lie beyond the doorway's plane, projecting the piece's blocks through the parent's
 * pose and testing the signed keep-side distance per doorway. When several doorways qualify,
 * the one whose plane lies nearest to the piece wins, and the piece is transferred through it.
 */
public final class SubLevelSplitPieceRehoming {

    /**
     * Keep-side slack (blocks) for the bulk-beyond test: a block essentially on the plane
     * counts as beyond it.
     */
    private static final double KEEP_SIDE_SLACK = 0.25;

    /**
     * How long (ticks) the piece may stay box-linked to another sub-level before the transfer
     * is given up.
     */
    private static final int DEPENDENCY_SETTLE_TICKS = 100;

    private SubLevelSplitPieceRehoming() {
    }

    /**
     * {@code pieceBlocks} are the piece's block positions in the parent plot's coordinates.
     * Best-effort: any failure here logs and leaves the piece where it is.
     */
    public static void onSplitPiece(ServerSubLevel parent, ServerSubLevel piece,
            Iterable<BlockPos> pieceBlocks) {
        try {
            if (parent == null || piece == null || piece.isRemoved() || pieceBlocks == null) {
                return;
            }
            List<SubLevelGhostCollision.Doorway> doorways = SubLevelGhostCollision.straddledDoorways(parent);
            if (doorways.isEmpty()) {
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                        + "sub-level {} split off {} but reports no straddled doorway - the piece stays in {}.",
                        parent.getUniqueId(), piece.getUniqueId(),
                        parent.getLevel().dimension().location());
                return;
            }
            // A doorway qualifies when most of the piece's blocks lie beyond its plane; among
            // those, follow the one whose plane lies nearest to the piece.
            SubLevelGhostCollision.Doorway target = null;
            double targetDistance = Double.MAX_VALUE;
            int targetFar = 0;
            int targetKeep = 0;
            for (SubLevelGhostCollision.Doorway doorway : doorways) {
                if (!(doorway.portal().getDestinationWorld() instanceof ServerLevel destination)
                        || destination == parent.getLevel()) {
                    continue;
                }
                int farBlocks = 0;
                int keepBlocks = 0;
                double nearestPlane = Double.MAX_VALUE;
                for (BlockPos plotPos : pieceBlocks) {
                    Vector3d world = parent.logicalPose().transformPosition(
                            new Vector3d(plotPos.getX() + 0.5, plotPos.getY() + 0.5, plotPos.getZ() + 0.5));
                    double keepward = (world.x - doorway.point().x) * doorway.keep().x
                            + (world.y - doorway.point().y) * doorway.keep().y
                            + (world.z - doorway.point().z) * doorway.keep().z;
                    if (keepward > KEEP_SIDE_SLACK) {
                        keepBlocks++;
                    } else {
                        farBlocks++;
                    }
                    nearestPlane = Math.min(nearestPlane, Math.abs(keepward));
                }
                if (farBlocks == 0 || farBlocks <= keepBlocks) {
                    continue;
                }
                if (nearestPlane < targetDistance) {
                    targetDistance = nearestPlane;
                    target = doorway;
                    targetFar = farBlocks;
                    targetKeep = keepBlocks;
                }
            }
            if (target == null) {
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                        + "sub-level {} split off {} with its bulk on the kept side of every straddled "
                        + "doorway - the piece stays in {}.",
                        parent.getUniqueId(), piece.getUniqueId(),
                        parent.getLevel().dimension().location());
                return;
            }
            final Portal portal = target.portal();
            final ServerLevel level = parent.getLevel();
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "sub-level {} split off {} with {}/{} block(s) beyond portal {} while straddling - "
                    + "sending the piece to {} where its bulk is.",
                    parent.getUniqueId(), piece.getUniqueId(),
                    targetFar, targetFar + targetKeep,
                    portal.getUUID(), portal.getDestDim().location());

            // Deferred move on a server task: while the piece is still linked to another
            // sub-level, retry each tick for up to DEPENDENCY_SETTLE_TICKS before giving up.
            final int[] ticksLeft = {DEPENDENCY_SETTLE_TICKS};
            ServerTaskList.of(level.getServer()).addTask(() -> {
                if (piece.isRemoved() || !portal.isPortalValid()) {
                    return true;
                }
                if (SubLevelHelper.getLoadingDependencyChain(piece).size() > 1) {
                    if (--ticksLeft[0] > 0) {
                        return false;
                    }
                    ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                            + "split piece {} stayed box-linked to another sub-level for {} ticks - "
                            + "leaving it in {} (stock behaviour).",
                            piece.getUniqueId(), DEPENDENCY_SETTLE_TICKS,
                            piece.getLevel().dimension().location());
                    return true;
                }
                SubLevelCrossDimensionTransfer.transfer(piece, portal);
                return true;
            });
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "split-piece re-homing failed for a piece of {} - the piece stays in the "
                    + "parent's dimension (stock behaviour).",
                    parent != null ? parent.getUniqueId() : null, t);
        }
    }
}
