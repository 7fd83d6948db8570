package dev.cynera.simulated;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Cross-level lookups backing {@code PhysicsStaffActionPacketMixin} for the
 * Immersive Portals pipeline (sub-level UUID lives in another dimension's
 * {@code SubLevelContainer}, player-behind-portal coords need remapping into the
 * hull's level).
 */
public final class StaffPortals {

    private static final double PORTAL_SEARCH_RANGE = 48.0;

    private StaffPortals() {
    }

    /**
     * Resolve a {@link ServerSubLevel} by UUID across every loaded
     * {@link ServerLevel}. Returns {@code null} if the hull is gone or no level
     * has it. O(levels).
     */
    public static ServerSubLevel findHullAcrossLevels(final MinecraftServer server, final UUID subLevelId) {
        if (server == null || subLevelId == null) {
            return null;
        }
        for (final ServerLevel level : server.getAllLevels()) {
            final Object container = SubLevelContainer.getContainer(level);
            if (!(container instanceof ServerSubLevelContainer serverContainer)) {
                continue;
            }
            final Object hull = serverContainer.getSubLevel(subLevelId);
            if (hull instanceof ServerSubLevel serverHull && !serverHull.isRemoved()) {
                return serverHull;
            }
        }
        return null;
    }

    /**
     * Closest valid portal near {@code player} in the player's dim leading into
     * {@code target}'s dim. Returns {@code null} when no portal connects or the
     * lookup fails.
     */
    public static Portal connectingPortal(final ServerPlayer player, final ServerLevel target) {
        if (player == null || target == null) {
            return null;
        }
        try {
            final ServerLevel playerLevel = player.serverLevel();
            final AABB searchBox = player.getBoundingBox().inflate(PORTAL_SEARCH_RANGE);
            final List<Portal> candidates = McHelper.findEntitiesByBox(
                    Portal.class,
                    playerLevel,
                    searchBox,
                    64.0,
                    portal -> portal.isPortalValid() && portal.getDestDim() == target.dimension());
            Portal best = null;
            double bestSq = Double.MAX_VALUE;
            for (final Portal portal : candidates) {
                final double sq = portal.getOriginPos().distanceToSqr(player.position());
                if (sq < bestSq) {
                    bestSq = sq;
                    best = portal;
                }
            }
            return best;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Projects a world-space point into the target level via the connecting
     * portal's {@code transformPoint}. Returns {@code null} if no portal connects.
     */
    public static Vec3 projectIntoLevel(final ServerPlayer player, final ServerLevel target, final Vec3 pointInOriginLevel) {
        final Portal portal = connectingPortal(player, target);
        if (portal == null) {
            return null;
        }
        return portal.transformPoint(pointInOriginLevel);
    }
}
