// Stand-in for Create Simulated's PhysicsStaffDragPacket (the mod is not rebuilt): only the members CyneRa calls.
package dev.simulated_team.simulated.network.packets.physics_staff;

import java.util.UUID;

public class PhysicsStaffDragPacket {
    private final UUID subLevel;

    public PhysicsStaffDragPacket(UUID subLevel) {
        this.subLevel = subLevel;
    }

    public UUID subLevel() {
        return subLevel;
    }
}
