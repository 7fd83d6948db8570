// Stand-in for Sable's BoundingBox3ic (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.companion.math;

/** Read-only integer box with inclusive corners. */
public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Block count; zero or less when the box is empty. */
    default int volume() {
        if (maxX() < minX() || maxY() < minY() || maxZ() < minZ()) {
            return 0;
        }
        return (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }
}
