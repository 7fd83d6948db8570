/*
 * Adds the sub-level mount binding to a portal's NBT, saving and loading it through
 * SubLevelMountedPortals in the same tag as the portal's own fields.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortals;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Saves and loads a portal's sub-level mount binding along with the portal's own data.
 */
@Mixin(value = Portal.class, remap = false)
public abstract class PortalMountPersistenceMixin {

    /**
     * TAIL runs after the portal has written its own fields, so the binding is added to the
     * finished tag.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void mic$saveMountBinding(CompoundTag nbt, CallbackInfo ci) {
        SubLevelMountedPortals.saveBinding((Portal) (Object) this, nbt);
    }

    /**
     * Loading also runs at TAIL, after the portal has restored its own state from the tag.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void mic$loadMountBinding(CompoundTag nbt, CallbackInfo ci) {
        SubLevelMountedPortals.loadBinding((Portal) (Object) this, nbt);
    }
}
