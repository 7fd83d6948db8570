/*
 * Sends each staff drag packet to the server handler of the level that holds the dragged hull,
 * which may differ from the sender's level. Every packet first reports the drag to
 * SubLevelDriveSignals, before any routing. It then looks up the packet's sub-level with
 * StaffPortals.findHullAcrossLevels, using the player's server. When that hull lives in a
 * different level, the handler for the hull's level is fetched instead of the player's.
 */
package dev.cynera.simulated.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.transit.SubLevelDriveSignals;
import dev.cynera.simulated.StaffPortals;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffDragPacket;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Drag packets route to the hull's current dimension.
@Mixin(PhysicsStaffDragPacket.class)
public abstract class PhysicsStaffDragPacketMixin {

    @WrapOperation(method = "handle",
                   at = @At(value = "INVOKE",
                            target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffServerHandler;get(Lnet/minecraft/server/level/ServerLevel;)Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffServerHandler;"))
    private PhysicsStaffServerHandler mic$routeToHullDimension(ServerLevel playerLevel,
                                                               Operation<PhysicsStaffServerHandler> original) {
        PhysicsStaffDragPacket self = (PhysicsStaffDragPacket) (Object) this;
        SubLevelDriveSignals.noteStaffDrag(self.subLevel());
        ServerSubLevel hull = StaffPortals.findHullAcrossLevels(playerLevel.getServer(), self.subLevel());
        // A missing hull, a hull with no level, or a hull already in the player's level falls
        // through to the stock lookup for the player's own level.
        if (hull != null && hull.getLevel() != null && hull.getLevel() != playerLevel) {
            return original.call(hull.getLevel());
        }
        return original.call(playerLevel);
    }

}
