// Stand-in for Sable's PhysicsConstraintHandle (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintHandle {
}
