// Stand-in for Sable's ClipContextExtension (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

/** Mixed into ClipContext. */
public interface ClipContextExtension {
    void sable$setDoNotProject(boolean doNotProject);
}
