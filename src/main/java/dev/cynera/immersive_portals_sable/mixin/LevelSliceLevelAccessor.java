/*
 * Generated accessor for the ClientLevel held by a Sodium LevelSlice; remap = false because the
 * target is Sodium's class, not a mapped Minecraft one.
 */
package dev.cynera.immersive_portals_sable.mixin;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelSlice.class, remap = false)
public interface LevelSliceLevelAccessor {
    @Accessor("level")
    ClientLevel mic$getLevel();
}
