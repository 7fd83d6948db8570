// Stand-in for Sable's server tracking system (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.system;

/** Sends sub-level poses to tracking players; counts the interpolation ticks it has sent. */
public class SubLevelTrackingSystem {
    private int interpolationTick;

    public int getInterpolationTick() {
        return interpolationTick;
    }
}
