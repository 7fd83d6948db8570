// Stand-in for Sable's QueuedForceGroup (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.physics.force;

public class QueuedForceGroup {
    private final ForceTotal forceTotal = new ForceTotal();

    public ForceTotal getForceTotal() {
        return forceTotal;
    }
}
