/*
 * Gates the Immersive Portals x Sable mixin config on sable and imm_ptl being loaded and, beyond
 * the base rule, on no old micimmptl being installed.
 */
package dev.cynera.immersive_portals_sable;

import dev.cynera.core.ModIds;
import dev.cynera.core.RequiredModsMixinPlugin;

public final class ImmersivePortalsSableMixinPlugin extends RequiredModsMixinPlugin {
    public ImmersivePortalsSableMixinPlugin() {
        super("Immersive Portals x Sable", ModIds.SABLE, ModIds.IMMERSIVE_PORTALS);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return super.shouldApplyMixin(targetClassName, mixinClassName)
                && !MicImmersivePortalsBridge.oldMicImmersivePortalsInstalled();
    }
}
