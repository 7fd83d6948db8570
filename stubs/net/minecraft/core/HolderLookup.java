// Stand-in for Minecraft's HolderLookup (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
