package dev.cynera.core;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.ModList;

/** Client-side Iris shader-pack state checks that stay safe when Iris is absent. */
public final class ShaderPacks {

    private static Boolean irisPresent;

    private ShaderPacks() {
    }

    /** Whether a custom shader pack (Iris full-shader mode) is active. */
    public static boolean inUse() {
        if (irisPresent == null) {
            irisPresent = ModList.get() != null && ModList.get().isLoaded(ModIds.IRIS);
        }
        if (!irisPresent) {
            return false;
        }
        try {
            return Inner.inUse();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether Iris is currently rendering the shadow pass. Returns {@code false} until
     * {@link #inUse()} has checked for Iris.
     */
    public static boolean renderingShadowPass() {
        if (irisPresent == null || !irisPresent) {
            return false;
        }
        try {
            return Inner.shadowPass();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Iris API classes, isolated so they only load when Iris is present. */
    private static final class Inner {
        static boolean inUse() {
            return IrisApi.getInstance().isShaderPackInUse();
        }

        static boolean shadowPass() {
            return IrisApi.getInstance().isRenderingShadowPass();
        }
    }
}
