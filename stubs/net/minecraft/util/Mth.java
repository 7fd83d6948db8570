// Stand-in for Minecraft's Mth (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.util;

public class Mth {
    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }
}
