/*
 * Keeps a server drag session alive when its player is in another dimension and reaches the hull
 * through a portal. It also ends the session, rather than throwing, when the physics pipeline
 * rejects the constraint anchor. Inside physicsTick, the player-lookup wrapper clears and then
 * refills the four unique fields. The position and relative-goal wrappers read those fields in the
 * same call. They therefore change behaviour only after a cross-portal lookup earlier in that call
 * has set the fields.
 */
package dev.cynera.simulated.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.simulated.StaffPortals;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import qouteall.imm_ptl.core.portal.Portal;

/// Lets a staff drag session follow a player who sees the held hull through
/// a portal from another dimension.
@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler$DragSession")
public abstract class PhysicsStaffDragSessionMixin {

    /**
     * The session's hull, read here only to name it in the warning; a null hull is logged as "?".
     */
    @Shadow(remap = false) @Final
    private ServerSubLevel subLevel;

    /// Player position projected through the connecting portal, this tick
    /// and the previous one.
    @Unique
    private Vec3 mic$projected;
    /**
     * Both stay null for a player found in the hull's own level, so every position wrapper below
     * falls back to the real getter or field.
     */
    @Unique
    private Vec3 mic$projectedOld;
    /// Connecting portal and the player's unprojected eye, used to rotate
    /// the relative goal.
    @Unique
    private Portal mic$portal;
    @Unique
    private Vec3 mic$rawEye;

    /**
     * Called only from the constraint wrapper, once the anchor has been rejected.
     */
    @Shadow(remap = false)
    public abstract void markForRemoval();

    /// A rejected constraint anchor ends the session instead of crashing.
    @WrapOperation(method = "attachConstraint",
                   at = @At(value = "INVOKE",
                            target = "Ldev/ryanhcode/sable/api/physics/PhysicsPipeline;addConstraint(Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Ldev/ryanhcode/sable/api/physics/constraint/PhysicsConstraintConfiguration;)Ldev/ryanhcode/sable/api/physics/constraint/PhysicsConstraintHandle;"))
    private PhysicsConstraintHandle mic$dropSessionOnInvalidAnchor(PhysicsPipeline pipeline, PhysicsPipelineBody first,
                                                                   PhysicsPipelineBody second,
                                                                   PhysicsConstraintConfiguration configuration,
                                                                   Operation<PhysicsConstraintHandle> original) {
        // Only IllegalArgumentException is caught; any other exception from addConstraint still
        // propagates.
        try {
            return original.call(pipeline, first, second, configuration);
        } catch (IllegalArgumentException invalid) {
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] staff drag session dropped: constraint anchor rejected for hull {} ({}). The grab ends instead of crashing the server; re-grab the hull to continue.",
                    subLevel == null ? "?" : subLevel.getUniqueId(), invalid.getMessage());
            // The session is flagged for removal, and attachConstraint receives a null handle
            // instead of a constraint.
            markForRemoval();
            return null;
        }
    }

    /// A player in another dimension is resolved through the portal that
    /// connects them to the hull's level instead of dropping the session.
    @WrapOperation(method = "physicsTick",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/server/level/ServerLevel;getPlayerByUUID(Ljava/util/UUID;)Lnet/minecraft/world/entity/player/Player;"))
    private Player mic$resolvePlayerAcrossPortals(ServerLevel hullLevel, UUID playerId,
                                                  Operation<Player> original) {
        // Fresh per-tick state: never reuse the previous tick's projection.
        mic$projected = null;
        mic$projectedOld = null;
        mic$portal = null;
        mic$rawEye = null;
        // A player already in the hull's level takes the stock path and leaves all four fields
        // null.
        Player own = original.call(hullLevel, playerId);
        if (own != null) {
            return own;
        }
        // Otherwise the server player list is searched by UUID, which finds the player in any
        // dimension.
        ServerPlayer remote = hullLevel.getServer().getPlayerList().getPlayer(playerId);
        // Returning null here, or when no portal connects, leaves the fields cleared, so the tick
        // sees the same null the stock lookup gave.
        if (remote == null) {
            return null;   // player not online
        }
        var portal = StaffPortals.connectingPortal(remote, hullLevel);
        if (portal == null) {
            return null;   // no portal connects the player to the hull
        }
        double eyeHeight = remote.getEyeHeight();
        Vec3 eye = remote.position().add(0, eyeHeight, 0);
        // The previous eye is rebuilt from xOld/yOld/zOld plus the current eye height, so both
        // samples use the same offset.
        Vec3 eyeOld = new Vec3(remote.xOld, remote.yOld + eyeHeight, remote.zOld);
        mic$portal = portal;
        mic$rawEye = eye;
        // Project the eye through the portal, then drop back to feet height.
        mic$projected = portal.transformPoint(eye).subtract(0, eyeHeight, 0);
        // For example, feet at (10, 64, 5) with eye height 1.62 give an eye at (10, 65.62, 5). If
        // the portal maps that eye to (110, 70.62, -5), the projected feet are at (110, 69, -5).
        // The height is subtracted along world y after mapping, not along a portal-mapped up axis.
        mic$projectedOld = portal.transformPoint(eyeOld).subtract(0, eyeHeight, 0);
        return remote;
    }

    /// Rotates the relative goal through the connecting portal when the
    /// player was resolved through one.
    @WrapOperation(method = "physicsTick",
                   at = @At(value = "INVOKE",
                            target = "Lorg/joml/Vector3d;set(Lorg/joml/Vector3dc;)Lorg/joml/Vector3d;"))
    private Vector3d mic$rotateRelativeGoal(Vector3d localGoal, Vector3dc relativeGoal,
                                            Operation<Vector3d> original) {
        // Reads the fields set earlier in this physicsTick by the player lookup; if any is null,
        // the goal is copied unchanged.
        var portal = mic$portal;
        Vec3 eye = mic$rawEye;
        if (portal == null || eye == null || mic$projected == null) {
            return original.call(localGoal, relativeGoal);
        }
        // Difference of the mapped tip and mapped eye gives the goal offset
        // in the destination frame.
        Vec3 tip = portal.transformPoint(eye.add(relativeGoal.x(), relativeGoal.y(), relativeGoal.z()));
        // Mapping two points and subtracting them cancels the portal's translation. For example, a
        // portal that only shifts by (100, 0, 0) maps eye (0, 65, 0) and tip (2, 65, 0) to (100,
        // 65, 0) and (102, 65, 0), so the offset stays (2, 0, 0).
        Vec3 origin = portal.transformPoint(eye);
        return original.call(localGoal, new Vector3d(
                tip.x - origin.x, tip.y - origin.y, tip.z - origin.z));
    }

    /**
     * The six wrappers from here on replace the player's current and previous coordinates read in
     * physicsTick with the projected values. Each one falls back to the real read on its own when
     * its field is null.
     */
    @WrapOperation(method = "physicsTick",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/world/entity/player/Player;getX()D"))
    private double mic$projectedX(Player player, Operation<Double> original) {
        return mic$projected != null ? mic$projected.x : original.call(player);
    }

    @WrapOperation(method = "physicsTick",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/world/entity/player/Player;getY()D"))
    private double mic$projectedY(Player player, Operation<Double> original) {
        return mic$projected != null ? mic$projected.y : original.call(player);
    }

    @WrapOperation(method = "physicsTick",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/world/entity/player/Player;getZ()D"))
    private double mic$projectedZ(Player player, Operation<Double> original) {
        return mic$projected != null ? mic$projected.z : original.call(player);
    }

    /**
     * These three target direct GETFIELD reads of xOld, yOld and zOld rather than getter calls, so
     * they use a field-access injection point.
     */
    @WrapOperation(method = "physicsTick",
                   at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                            target = "Lnet/minecraft/world/entity/player/Player;xOld:D"))
    private double mic$projectedXOld(Player player, Operation<Double> original) {
        return mic$projectedOld != null ? mic$projectedOld.x : original.call(player);
    }

    @WrapOperation(method = "physicsTick",
                   at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                            target = "Lnet/minecraft/world/entity/player/Player;yOld:D"))
    private double mic$projectedYOld(Player player, Operation<Double> original) {
        return mic$projectedOld != null ? mic$projectedOld.y : original.call(player);
    }

    @WrapOperation(method = "physicsTick",
                   at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                            target = "Lnet/minecraft/world/entity/player/Player;zOld:D"))
    private double mic$projectedZOld(Player player, Operation<Double> original) {
        return mic$projectedOld != null ? mic$projectedOld.z : original.call(player);
    }
}
