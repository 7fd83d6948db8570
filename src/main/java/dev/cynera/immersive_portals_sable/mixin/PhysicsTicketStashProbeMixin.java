/*
 * Wraps each call to moveToUnloaded made inside the physics ticket manager and logs the
 * sub-level's id, the chunk column that failed the load check, its pose rounded to one decimal and
 * its dimension, then forwards the call unchanged. The mixin is @Pseudo, so it applies only when
 * Sable's class is present, and it never alters which sub-levels get stashed.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import java.util.Locale;

import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Logs the physics ticket manager's stash decisions: when a sub-level is moved into holding
 * storage, which chunk column under its bounds was not loaded enough, along with its pose and
 * level.
 */
@Pseudo
@Mixin(value = PhysicsChunkTicketManager.class, remap = false)
public abstract class PhysicsTicketStashProbeMixin {

    /**
     * The "*" method selector attaches to whichever manager methods make this call, and require =
     * 0 lets the mixin load silently if none do.
     */
    @WrapOperation(
            method = "*",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/storage/holding/SubLevelHoldingChunkMap;moveToUnloaded(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lnet/minecraft/world/level/ChunkPos;)V"),
            require = 0)
    private void mic$logStash(SubLevelHoldingChunkMap map, ServerSubLevel subLevel, ChunkPos missingChunk,
                              Operation<Void> original) {
        // Any failure while reading the id, pose or level, such as a null pose, is caught, so only
        // the log line is lost.
        try {
            // diagnostics must never break the decision they observe
            Vector3d pos = subLevel.logicalPose().position();
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale, so a
            // pose x of 12.345 always prints as 12.3; a missing level prints as "null".
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] physics ticket manager is stashing "
                            + "sub-level {} into holding storage: column ({}, {}) under its bounds is not loaded enough "
                            + "(pose ({}, {}, {}), level {}).",
                    subLevel.getUniqueId(), missingChunk.x, missingChunk.z,
                    String.format(Locale.ROOT, "%.1f", pos.x()),
                    String.format(Locale.ROOT, "%.1f", pos.y()),
                    String.format(Locale.ROOT, "%.1f", pos.z()),
                    subLevel.getLevel() == null ? "null" : subLevel.getLevel().dimension().location());
        } catch (Throwable ignored) {
        }
        // The forward sits outside the try block, so the sub-level is moved into holding storage
        // whether or not the logging succeeded.
        original.call(map, subLevel, missingChunk);
    }
}
