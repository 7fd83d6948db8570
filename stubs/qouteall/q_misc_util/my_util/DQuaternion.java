// Stand-in for Immersive Portals' DQuaternion (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

/**
 * Holds an immutable quaternion of four doubles, builds a rotation from an axis and an angle in
 * degrees, and returns its conjugate.
 */
public class DQuaternion {
    public final double x;
    public final double y;
    public final double z;
    public final double w;

    public DQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public static DQuaternion rotationByDegrees(Vec3 axis, double degrees) {
        Vec3 unit = axis.normalize();
        double half = Math.toRadians(degrees) / 2.0;
        double s = Math.sin(half);
        return new DQuaternion(unit.x * s, unit.y * s, unit.z * s, Math.cos(half));
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getW() {
        return w;
    }

    public DQuaternion getConjugated() {
        return new DQuaternion(-x, -y, -z, w);
    }
}
