// Stand-in for Sable's SubLevelRenderData (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.render;

/** How a client sub-level is drawn. */
public interface SubLevelRenderData {
}
