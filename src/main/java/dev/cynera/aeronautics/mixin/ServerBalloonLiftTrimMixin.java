/*
 * Wraps the air-pressure lookup inside the server balloon's force step, so the pressure is read at
 * a height shifted by AeronauticsLiftTrim for the server sub-level that contains the balloon's
 * controller position. X and Z stay the same, and in every other case the original lookup runs
 * unchanged.
 */
package dev.cynera.aeronautics.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.ServerBalloon;
import dev.cynera.aeronautics.AeronauticsLiftTrim;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Applies {@link AeronauticsLiftTrim} to the <i>server</i> balloon's pressure query. */
@Mixin(value = ServerBalloon.class, remap = false)
public abstract class ServerBalloonLiftTrimMixin {
    /**
     * With require = 0, a missing target call leaves the mixin unapplied instead of failing the
     * load.
     */
    @WrapOperation(
            method = "applyForces",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/physics/config/dimension_physics/DimensionPhysicsData;getAirPressure(Lnet/minecraft/world/level/Level;Lorg/joml/Vector3dc;)D"),
            require = 0)
    private double mic$pressureAtTrimmedHeight(Level level, Vector3dc position, Operation<Double> original) {
        try {
            // The double cast lets the mixin call Balloon methods on the ServerBalloon instance it
            // is merged into.
            var hull = Sable.HELPER.getContaining(level, ((Balloon) (Object) this).getControllerPos());
            if (hull instanceof ServerSubLevel subLevel) {
                double altitude = AeronauticsLiftTrim.shift(subLevel, position.y());
                // An unchanged height skips building a new vector.
                if (altitude != position.y()) {
                    return original.call(level, new Vector3d(position.x(), altitude, position.z()));
                }
            }
        } catch (Throwable ignored) {}
        // Reached on a non-server hull, on an unchanged height, or after any throwable, so the
        // pressure query is always answered.
        return original.call(level, position);
    }
}
