// Stand-in for Sable's EntityMovementExtension (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

/** Mixed into entities: the sub-level an entity moves with. */
public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();

    void sable$setTrackingSubLevel(SubLevel subLevel);
}
