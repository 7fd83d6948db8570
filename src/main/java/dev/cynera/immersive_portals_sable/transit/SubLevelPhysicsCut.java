package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.core.CyneRaConfig;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The part of a straddling hull that has left through the portal, for Sable's physics: its plot
 * positions past a straddled plane on the non-keep side, inside the doorway (the same cut the
 * ghost-collision gates apply to entities, {@link SubLevelGhostCollision#realGatesFor}), build no
 * colliders. Refreshed from each server straddle scan; also counts the hull's chained images
 * ({@link SubLevelPortalChains}).
 */
public final class SubLevelPhysicsCut {
    /** A hull's current cut: plot-space gates of its straddled planes, and its chain image count. */
    private record HullCut(WeakReference<SubLevel> hull, Level level, List<SubLevelGhostCollision.PlotGate> gates, int chainedRegions) {
    }

    private static final Map<UUID, HullCut> CUTS = new ConcurrentHashMap<>();

    private SubLevelPhysicsCut() {
    }

    /** Whether {@code pos} of {@code level} is a departed block of a straddling hull (no collider there). */
    public static boolean isCut(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || CUTS.isEmpty()) {
            return false;
        }
        for (HullCut cut : CUTS.values()) {
            if (cut.level() != level || cut.gates().isEmpty()) {
                continue;
            }
            SubLevel hull = cut.hull().get();
            if (hull == null || hull.isRemoved()) {
                continue;
            }
            for (SubLevelGhostCollision.PlotGate gate : cut.gates()) {
                if (!gate.solidAt(pos)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Number of chained doorway regions (back-walked chain images) engaged for the hull at its last scan. */
    static int debugChainedRegionCount(UUID hullId) {
        HullCut cut = hullId == null ? null : CUTS.get(hullId);
        return cut == null ? 0 : cut.chainedRegions();
    }

    /** Takes the cut from the hull's fresh straddle scan (server side only). */
    static void noteScan(SubLevel subLevel, Level level) {
        if (subLevel == null || level == null || level.isClientSide()) {
            return;
        }
        int chained = 0;
        for (SubLevelGhostCollision.PickGhost ghost : SubLevelGhostCollision.pickGhosts(subLevel)) {
            if (ghost.backHops() != null) {
                chained++;
            }
        }
        update(subLevel, level, SubLevelGhostCollision.pickKeepPlanes(subLevel), chained);
    }

    /** Sets the hull's cut from its straddled planes (world space, keep-oriented). */
    static void update(SubLevel subLevel, Level level, List<SubLevelGhostCollision.PickPlane> planes, int chainedRegions) {
        UUID id = subLevel.getUniqueId();
        BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
        if (plot == null || planes.isEmpty() && chainedRegions == 0) {
            if (CUTS.remove(id) != null) {
                ImmersivePortalsSablePatch.LOGGER.info(ImmersivePortalsSablePatch.LOG_PREFIX
                        + "physics cut released - sub-level {} no longer straddles a portal.", id);
            }
            return;
        }
        Pose3dc pose = subLevel.logicalPose();
        double gateScale = Math.max(1.0E-6, pose.scale().x());
        List<SubLevelGhostCollision.PlotGate> gates = new ArrayList<>(planes.size());
        for (SubLevelGhostCollision.PickPlane plane : planes) {
            Vec3 point = pose.transformPositionInverse(plane.point());
            Vector3d keep = pose.orientation().transformInverse(new Vector3d(plane.keep().x, plane.keep().y, plane.keep().z));
            Vector3d wAxis = pose.orientation().transformInverse(new Vector3d(plane.axisW().x, plane.axisW().y, plane.axisW().z));
            Vector3d hAxis = pose.orientation().transformInverse(new Vector3d(plane.axisH().x, plane.axisH().y, plane.axisH().z));
            double halfW = CyneRaConfig.sideArmsStayReal() ? plane.halfWidth() / gateScale : 1.0E9;
            double halfH = CyneRaConfig.sideArmsStayReal() ? plane.halfHeight() / gateScale : 1.0E9;
            // No entity: blocks cut by the plane and rim blocks stay solid; only wholly departed ones are cut.
            gates.add(new SubLevelGhostCollision.PlotGate(plot.minX() - 1, plot.minY() - 1, plot.minZ() - 1, plot.maxX() + 1, plot.maxY() + 1, plot.maxZ() + 1,
                    point, keep, wAxis, hAxis, halfW, halfH, false, true, false));
        }
        HullCut previous = CUTS.put(id, new HullCut(new WeakReference<>(subLevel), level, List.copyOf(gates), chainedRegions));
        if (previous == null) {
            ImmersivePortalsSablePatch.LOGGER.info(ImmersivePortalsSablePatch.LOG_PREFIX
                    + "physics cut engaged - sub-level {} straddles {} plane(s), {} chained region(s).", id, gates.size(), chainedRegions);
        }
        if (CUTS.size() > 64) {
            CUTS.values().removeIf(cut -> cut.hull().get() == null || cut.hull().get().isRemoved());
        }
    }
}
