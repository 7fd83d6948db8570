/*
 * Mixin accessor interface: cast a vanilla ViewArea to it to read the Level held in its level
 * field.
 */
package dev.cynera.immersive_portals_sable.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes vanilla's {@link ViewArea} level.
 */
@Mixin(ViewArea.class)
public interface ViewAreaLevelAccessor {

    @Accessor("level")
    Level mic$getLevel();
}
