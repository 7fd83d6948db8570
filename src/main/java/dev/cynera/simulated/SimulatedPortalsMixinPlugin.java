package dev.cynera.simulated;

import dev.cynera.core.RequiredModsMixinPlugin;

/**
 * Gates the Immersive Portals x Create Aeronautics physics-staff fix to runs
 * where all of Simulated, Sable, and Immersive Portals are present.
 */
public final class SimulatedPortalsMixinPlugin extends RequiredModsMixinPlugin {

    public SimulatedPortalsMixinPlugin() {
        super("Immersive Portals x Create Aeronautics physics",
                "simulated", "sable", "imm_ptl");
    }
}
