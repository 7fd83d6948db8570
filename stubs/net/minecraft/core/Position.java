// Stand-in for Minecraft's Position (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
