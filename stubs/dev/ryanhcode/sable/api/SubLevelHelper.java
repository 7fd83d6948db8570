// Stand-in for Sable's SubLevelHelper (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

public class SubLevelHelper {
    /** The sub-levels that must load together with this one, itself first (no links are kept here). */
    public static List<ServerSubLevel> getLoadingDependencyChain(ServerSubLevel subLevel) {
        return List.of(subLevel);
    }
}
