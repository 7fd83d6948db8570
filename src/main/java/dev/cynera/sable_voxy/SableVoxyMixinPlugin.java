package dev.cynera.sable_voxy;

import dev.cynera.core.RequiredModsMixinPlugin;

/** mixins gated on sable, voxy and iris. */
public final class SableVoxyMixinPlugin extends RequiredModsMixinPlugin {

    public SableVoxyMixinPlugin() {
        super("Sable x Voxy (sub-levels behind LOD under shaders)", "sable", "voxy", "iris");
    }
}
