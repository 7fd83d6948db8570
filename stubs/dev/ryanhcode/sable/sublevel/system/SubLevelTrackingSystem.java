// Stand-in for Sable's server tracking system (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerPlayer;
import org.joml.Vector3d;

/** Sends sub-level poses to tracking players; counts the interpolation ticks it has sent. */
public class SubLevelTrackingSystem {
    /** Players within this many blocks of a sub-level's pivot start tracking it. */
    private static final double TRACKING_RANGE = 160.0;

    private int interpolationTick;

    public int getInterpolationTick() {
        return interpolationTick;
    }

    /** One send round: the level's players in range of a sub-level track it (sending is networking, none here). */
    public void tick(ServerSubLevelContainer container) {
        interpolationTick++;
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            Vector3d pivot = subLevel.logicalPose().position();
            for (ServerPlayer player : container.getLevel().players()) {
                if (player.position().distanceToSqr(pivot.x, pivot.y, pivot.z) <= TRACKING_RANGE * TRACKING_RANGE) {
                    subLevel.getTrackingPlayers().add(player.getUUID());
                }
            }
        }
    }
}
