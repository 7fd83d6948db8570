// Stand-in for Sable's MassTracker (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.physics.mass;

public class MassTracker {
    private double mass;

    public double getMass() {
        return mass;
    }

}
