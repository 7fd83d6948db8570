/*
 * Holds the mod-id strings used across the integrations, for ModList and LoadingModList lookups
 * and for the required-mods lists passed to mixin plugins; each value must match the id the target
 * mod declares.
 */
package dev.cynera.core;

/** Mod-id constants shared across NeoForge-side integrations. */
public final class ModIds {

    public static final String VOXY = "voxy";
    public static final String SIMPLE_CLOUDS = "simpleclouds";
    public static final String SABLE = "sable";
    public static final String IRIS = "iris";
    public static final String VEIL = "veil";
    public static final String LITTLETILES = "littletiles";
    public static final String SODIUM = "sodium";
    public static final String RETERRAFORGED = "reterraforged";
    public static final String AERONAUTICS = "aeronautics";
    public static final String SIMULATED = "simulated";
    public static final String IMMERSIVE_PORTALS = "imm_ptl";
    /**
     * Separate from imm_ptl; the bridge checks this id's installed version and calls its
     * chunk-pinning class reflectively.
     */
    public static final String MIC_IMMERSIVE_PORTALS = "micimmptl";

    private ModIds() {
    }
}
