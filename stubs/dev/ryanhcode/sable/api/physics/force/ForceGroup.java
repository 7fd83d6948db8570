// Stand-in for Sable's ForceGroup (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.physics.force;

/** A named kind of force (lift, thrust, ...), used as a key. */
public class ForceGroup {
}
