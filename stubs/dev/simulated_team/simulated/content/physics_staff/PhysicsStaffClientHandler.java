// Stand-in for Create Simulated's PhysicsStaffClientHandler (the mod is not rebuilt): only the members CyneRa calls.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.sublevel.SubLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public class PhysicsStaffClientHandler {
    private ClientDragSession dragSession;

    /** The held sub-level, the grabbed point in its own frame, its orientation at grab, and the hold distance. */
    public record ClientDragSession(SubLevel dragSubLevel, Vector3dc dragLocalAnchor, Quaterniondc dragOrientation,
                                    double distance) {
    }
}
