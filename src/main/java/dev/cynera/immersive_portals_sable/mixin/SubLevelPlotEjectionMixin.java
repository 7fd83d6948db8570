/*
 * Injects at the head of Sable's kickEntity so SubLevelMountedPortals hears about a portal's
 * ejection from a sub-level before the kick runs; the kick itself still proceeds.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortals;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Reports Immersive Portals portals kicked out of a Sable sub-level to
 * {@link SubLevelMountedPortals} before the ejection runs.
 */
@Mixin(value = EntitySubLevelUtil.class, remap = false)
public abstract class SubLevelPlotEjectionMixin {

    @Inject(method = "kickEntity", at = @At("HEAD"))
    private static void mic$notePortalPlotEjection(SubLevel subLevel, Entity entity, CallbackInfo ci) {
        // Only Portal entities are noted, and the pattern binding passes the already-cast portal
        // on; any other kicked entity passes through with no side effect.
        if (entity instanceof Portal portal) {
            SubLevelMountedPortals.notePlotEjection(subLevel, portal);
        }
    }
}
