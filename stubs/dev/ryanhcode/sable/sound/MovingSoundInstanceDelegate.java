// Stand-in for Sable's MovingSoundInstanceDelegate (the physics sub-level mod is not rebuilt): mixin target; only what
// CyneRa needs.
package dev.ryanhcode.sable.sound;

import dev.ryanhcode.sable.sublevel.SubLevel;
import org.joml.Vector3d;

/** A sound played in a sub-level's plot, heard where the plot position is in the world. */
public class MovingSoundInstanceDelegate {
    private final SubLevel subLevel;
    private final double x;
    private final double y;
    private final double z;

    public MovingSoundInstanceDelegate(SubLevel subLevel, double x, double y, double z) {
        this.subLevel = subLevel;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return subLevel.logicalPose().transformPosition(new Vector3d(x, y, z)).x;
    }

    public double getY() {
        return subLevel.logicalPose().transformPosition(new Vector3d(x, y, z)).y;
    }

    public double getZ() {
        return subLevel.logicalPose().transformPosition(new Vector3d(x, y, z)).z;
    }
}
