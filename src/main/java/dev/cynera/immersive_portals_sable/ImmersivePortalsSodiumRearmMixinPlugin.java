/*
 * Gates the Sodium-reload mixins: each applies only if the base check over Sodium, Sable and
 * Immersive Portals passes and no micimmptl older than 1.3.0 is installed.
 */
package dev.cynera.immersive_portals_sable;

import dev.cynera.core.ModIds;
import dev.cynera.core.RequiredModsMixinPlugin;

public final class ImmersivePortalsSodiumRearmMixinPlugin extends RequiredModsMixinPlugin {
    public ImmersivePortalsSodiumRearmMixinPlugin() {
        super("Immersive Portals x Sable (Sodium reload)", ModIds.SODIUM, ModIds.SABLE, ModIds.IMMERSIVE_PORTALS);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return super.shouldApplyMixin(targetClassName, mixinClassName)
                && !MicImmersivePortalsBridge.oldMicImmersivePortalsInstalled();
    }
}
