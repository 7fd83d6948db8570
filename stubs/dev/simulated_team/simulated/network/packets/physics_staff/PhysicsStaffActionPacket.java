// Stand-in for Create Simulated's PhysicsStaffActionPacket (the mod is not rebuilt): only the members CyneRa calls.
package dev.simulated_team.simulated.network.packets.physics_staff;

import java.util.UUID;

import org.joml.Vector3d;

public class PhysicsStaffActionPacket {
    protected final UUID subLevel;
    protected final Vector3d location;

    public PhysicsStaffActionPacket(UUID subLevel, Vector3d location) {
        this.subLevel = subLevel;
        this.location = location;
    }
}
