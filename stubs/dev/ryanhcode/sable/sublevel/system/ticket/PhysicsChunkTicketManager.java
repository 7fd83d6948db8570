// Stand-in for Sable's PhysicsChunkTicketManager (the physics sub-level mod is not rebuilt): mixin target only.
package dev.ryanhcode.sable.sublevel.system.ticket;

import net.minecraft.server.level.ServerLevel;

/** Keeps the chunks under physics bodies loaded; bodies over unloaded ground are stashed. */
public class PhysicsChunkTicketManager {
    /** Whether the chunk (x, z) is loaded enough to simulate over (no chunk tracking here). */
    public static boolean isChunkLoadedEnough(ServerLevel level, int x, int z) {
        return false;
    }
}
