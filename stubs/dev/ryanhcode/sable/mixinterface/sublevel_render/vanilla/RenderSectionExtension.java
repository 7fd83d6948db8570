// Stand-in for Sable's RenderSectionExtension (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla;

/** Mixed into SectionRenderDispatcher.RenderSection. */
public interface RenderSectionExtension {
    void sable$setListening(boolean listening);
}
