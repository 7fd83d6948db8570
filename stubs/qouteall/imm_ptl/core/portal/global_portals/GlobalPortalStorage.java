// Stand-in for Immersive Portals' GlobalPortalStorage (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal.global_portals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.portal.Portal;

public class GlobalPortalStorage {
    private static final Map<Level, List<Portal>> GLOBAL_PORTALS = new WeakHashMap<>();

    public static List<Portal> getGlobalPortals(Level level) {
        synchronized (GLOBAL_PORTALS) {
            return GLOBAL_PORTALS.computeIfAbsent(level, l -> new ArrayList<>());
        }
    }
}
