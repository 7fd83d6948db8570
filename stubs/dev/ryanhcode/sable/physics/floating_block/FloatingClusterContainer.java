// Stand-in for Sable's FloatingClusterContainer (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.physics.floating_block;

/** Clusters of buoyant blocks of a body. */
public class FloatingClusterContainer {
}
