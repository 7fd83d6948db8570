// Stand-in for Sable's WaterOcclusionRenderer (the physics sub-level mod is not rebuilt): mixin target; only what
// CyneRa needs. Its GL work is not reproduced.
package dev.ryanhcode.sable.render.water_occlusion;

public class WaterOcclusionRenderer {
    /** Prepares the water-occlusion mask before translucent terrain (GL work: nothing here). */
    public void preRenderTranslucent() {
    }
}
