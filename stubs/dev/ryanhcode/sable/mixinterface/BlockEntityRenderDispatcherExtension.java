// Stand-in for Sable's BlockEntityRenderDispatcherExtension (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.mixinterface;

import net.minecraft.world.phys.Vec3;

/** Mixed into BlockEntityRenderDispatcher. */
public interface BlockEntityRenderDispatcherExtension {
    void sable$setCameraPosition(Vec3 cameraPosition);
}
