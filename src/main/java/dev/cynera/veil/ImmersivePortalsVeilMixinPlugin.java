/*
 * Hands the mod ids imm_ptl and veil to the required-mods base plugin, then logs at load that the
 * patch is active when both are present.
 */
package dev.cynera.veil;

import dev.cynera.core.RequiredModsMixinPlugin;

/**
 * Gates the patch set on both Immersive Portals and Veil being loaded.
 */
public final class ImmersivePortalsVeilMixinPlugin extends RequiredModsMixinPlugin {

    private static final String PATCH_NAME = "Immersive Portals x Veil";

    public ImmersivePortalsVeilMixinPlugin() {
        super(PATCH_NAME, "imm_ptl", "veil");
    }

    @Override
    public void onLoad(final String mixinPackage) {
        super.onLoad(mixinPackage);
        // Checks for both mods here, after the base onLoad has run, so the INFO line appears only
        // when both are loaded.
        if (allPresent("imm_ptl", "veil")) {
            LOGGER.info("[Make it Compatible] patch '{}' active - vanilla shaders Veil recompiles keep " +
                    "Immersive Portals' portal clip plane.", PATCH_NAME);
        }
    }
}
