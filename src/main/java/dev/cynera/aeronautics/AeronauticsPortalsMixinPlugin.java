/*
 * Names this mixin set and gives RequiredModsMixinPlugin the mod ids aeronautics, sable and
 * imm_ptl.
 */
package dev.cynera.aeronautics;

import dev.cynera.core.RequiredModsMixinPlugin;

public final class AeronauticsPortalsMixinPlugin extends RequiredModsMixinPlugin {
    public AeronauticsPortalsMixinPlugin() {
        super("Immersive Portals x Create Aeronautics balloons", "aeronautics", "sable", "imm_ptl");
    }
}
