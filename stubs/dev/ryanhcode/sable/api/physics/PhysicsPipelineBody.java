// Stand-in for Sable's PhysicsPipelineBody (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.api.physics;

/** Something the physics pipeline simulates. */
public interface PhysicsPipelineBody {
}
