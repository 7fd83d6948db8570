// Stand-in for Sable's BlockSubLevelLiftProvider (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.block;

/** A block that lifts the sub-level it is part of. */
public interface BlockSubLevelLiftProvider {
    /** Per-block lift state. */
    class LiftProviderContext {
    }
}
