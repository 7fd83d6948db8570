/*
 * Mixin accessor interface exposing the private subLevelsByUUID map of a Sable SubLevelContainer,
 * keyed by sub-level UUID.
 */
package dev.cynera.immersive_portals_sable.mixin;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a container's UUID -> sub-level map.
 */
@Mixin(SubLevelContainer.class)
public interface SubLevelContainerUuidAccessor {
    /**
     * Returns the field's own map object, not a copy.
     */
    @Accessor("subLevelsByUUID")
    Map<UUID, SubLevel> mic$getSubLevelsByUUID();
}
