// Stand-in for NeoForge's Dist (the physical side): only what CyneRa's code names.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
