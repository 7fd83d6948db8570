// Stand-in for Create Simulated's PhysicsStaffServerHandler (the mod is not rebuilt): only the members CyneRa calls.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();

    /** Ids of the sub-levels locked in place by a staff. */
    private final Set<UUID> locks = new HashSet<>();

    public static PhysicsStaffServerHandler get(ServerLevel level) {
        synchronized (HANDLERS) {
            return HANDLERS.computeIfAbsent(level, l -> new PhysicsStaffServerHandler());
        }
    }

    public boolean isLocked(ServerSubLevel subLevel) {
        return locks.contains(subLevel.getUniqueId());
    }

    public void removeLock(ServerSubLevel subLevel) {
        locks.remove(subLevel.getUniqueId());
    }

    public void toggleLock(UUID subLevelId) {
        if (!locks.remove(subLevelId)) {
            locks.add(subLevelId);
        }
    }

    /** A player's drag of one sub-level (mixin target). */
    public static class DragSession {
        private final ServerSubLevel subLevel;
        private boolean removed;

        public DragSession(ServerSubLevel subLevel) {
            this.subLevel = subLevel;
        }

        public void markForRemoval() {
            removed = true;
        }
    }
}
