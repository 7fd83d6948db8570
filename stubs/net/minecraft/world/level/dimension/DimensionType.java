// Stand-in for Minecraft's DimensionType (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean hasSkyLight;
    private final int minY;
    private final int height;

    public DimensionType(boolean hasSkyLight, int minY, int height) {
        this.hasSkyLight = hasSkyLight;
        this.minY = minY;
        this.height = height;
    }

    public boolean hasSkyLight() {
        return hasSkyLight;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }
}
