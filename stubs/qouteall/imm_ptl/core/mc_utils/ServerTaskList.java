// Stand-in for Immersive Portals' ServerTaskList (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.mc_utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class ServerTaskList {
    private static final Map<MinecraftServer, ServerTaskList> LISTS = new WeakHashMap<>();

    static {
        // As Immersive Portals does: the server's tasks run at the end of each server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> of(event.getServer()).runTasks());
    }

    /** Tasks run once per server tick until they return true. */
    public final List<BooleanSupplier> tasks = new ArrayList<>();

    public static ServerTaskList of(MinecraftServer server) {
        synchronized (LISTS) {
            return LISTS.computeIfAbsent(server, s -> new ServerTaskList());
        }
    }

    public void addTask(BooleanSupplier task) {
        tasks.add(task);
    }

    private void runTasks() {
        for (BooleanSupplier task : List.copyOf(tasks)) {
            if (task.getAsBoolean()) {
                tasks.remove(task);
            }
        }
    }
}
