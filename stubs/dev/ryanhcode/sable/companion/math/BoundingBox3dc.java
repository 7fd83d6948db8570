// Stand-in for Sable's BoundingBox3dc (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
