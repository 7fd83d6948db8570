package dev.cynera.simulated.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.simulated.StaffPortals;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket;

import foundry.veil.api.network.handler.PacketContext;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Cross-dimension physics-staff fix. WrapOperation on
 * {@code PhysicsStaffServerHandler::get}, projects via the IP portal, and
 * redirects the {@code location} field read to the projected coords.
 *
 * <p>When {@code handle(ctx)} enters on the player's level but the target hull
 * lives in another dimension, swap the handler for the hull's level and
 * substitute the {@code location} field with the portal-projected position, so
 * the rest of {@code handle} runs against the hull's level.
 */
@Mixin(PhysicsStaffActionPacket.class)
public abstract class PhysicsStaffActionPacketMixin {

    @Shadow(remap = false)
    @Final
    protected UUID subLevel;

    @Shadow(remap = false)
    @Final
    protected Vector3d location;

    @Unique
    private Vector3d mic$routedLocation;

    /**
     * Sender's UUID, captured in {@code handle(...)} from the {@code PacketContext}
     * so {@link #mic$actingPlayer()} can resolve the player.
     */
    @Unique
    private UUID mic$lastPlayer;

    /**
     * Replaces the {@code get(ServerLevel)} call so a staff pointed at another
     * dimension's hull still routes its action to the hull's dim handler.
     */
    @WrapOperation(
            method = "handle",
            at = @At(value = "INVOKE", target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffServerHandler;get(Lnet/minecraft/server/level/ServerLevel;)Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffServerHandler;")
    )
    private PhysicsStaffServerHandler mic$routeToHullDimension(
            final ServerLevel playerLevel,
            final Operation<PhysicsStaffServerHandler> original)
    {
        mic$routedLocation = null;

        final ServerSubLevel hull = StaffPortals.findHullAcrossLevels(
                playerLevel.getServer(), this.subLevel);
        if (hull == null || hull.getLevel() == null || hull.getLevel() == playerLevel) {
            return original.call(playerLevel);
        }

        final ServerPlayer player = playerLevel.getPlayerByUUID(mic$actingPlayer()) instanceof ServerPlayer serverPlayer
                ? serverPlayer
                : null;

        final Vec3 mapped = player == null
                ? null
                : StaffPortals.projectIntoLevel(player, hull.getLevel(),
                new Vec3(this.location.x, this.location.y, this.location.z));
        if (mapped == null) {
            // No player or no connecting IP portal.
            // Fall through with the location field unchanged.
            return original.call(playerLevel);
        }

        mic$routedLocation = new Vector3d(mapped.x, mapped.y, mapped.z);
        return original.call(hull.getLevel());
    }

    /**
     * Remembers the packet sender's UUID.
     */
    @WrapOperation(
            method = "handle",
            at = @At(value = "INVOKE", target = "Lfoundry/veil/api/network/handler/PacketContext;player()Lnet/minecraft/world/entity/player/Player;")
    )
    private Player mic$rememberSender(
            final PacketContext context,
            final Operation<Player> original)
    {
        final Player sender = original.call(context);
        if (sender != null) {
            mic$lastPlayer = sender.getUUID();
        }
        return sender;
    }

    @Unique
    private UUID mic$actingPlayer() {
        return mic$lastPlayer;
    }

    /**
     * Wraps the {@code location} field access inside {@code handle}: returns the
     * portal-projected coords when routing succeeded, the original field otherwise.
     */
    @WrapOperation(
            method = "handle",
            at = @At(value = "FIELD",
                    target = "Ldev/simulated_team/simulated/network/packets/physics_staff/PhysicsStaffActionPacket;location:Lorg/joml/Vector3d;",
                    opcode = org.objectweb.asm.Opcodes.GETFIELD)
    )
    private Vector3d mic$portalMappedLocation(
            final PhysicsStaffActionPacket self,
            final Operation<Vector3d> original)
    {
        final Vector3d routed = mic$routedLocation;
        return routed != null ? routed : original.call(self);
    }
}
