// Stand-in for Immersive Portals' ServerTaskList (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.mc_utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

public class ServerTaskList {
    private static final Map<MinecraftServer, ServerTaskList> LISTS = new WeakHashMap<>();

    /** Tasks run once per server tick until they return true (the tick driver is the game's). */
    public final List<BooleanSupplier> tasks = new ArrayList<>();

    public static ServerTaskList of(MinecraftServer server) {
        synchronized (LISTS) {
            return LISTS.computeIfAbsent(server, s -> new ServerTaskList());
        }
    }

    public void addTask(BooleanSupplier task) {
        tasks.add(task);
    }
}
