// Stand-in for Sable's SubLevelRemovalReason (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    REMOVED,
    UNLOADED
}
