// Stand-in for Minecraft's LevelHeightAccessor (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    default int getSectionsCount() {
        return (getMaxBuildHeight() - 1 >> 4) - getMinSection() + 1;
    }
}
