// Stand-in for Sable's DimensionPhysicsData (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;
import org.joml.Vector3dc;

/**
 * A dimension's atmosphere: pressure falls off exponentially with height above a reference height.
 * The stand-in has no per-dimension config, so every dimension uses the default atmosphere.
 */
public class DimensionPhysicsData {
    private static final DimensionPhysicsData DEFAULT = new DimensionPhysicsData(1.0, 64.0, 256.0);

    private final double referencePressure;
    private final double referenceHeight;
    private final double scaleHeight;

    public DimensionPhysicsData(double referencePressure, double referenceHeight, double scaleHeight) {
        this.referencePressure = referencePressure;
        this.referenceHeight = referenceHeight;
        this.scaleHeight = scaleHeight;
    }

    public static double getAirPressure(Level level, Vector3dc position) {
        DimensionPhysicsData data = DEFAULT;
        return data.referencePressure * Math.exp(-(position.y() - data.referenceHeight) / data.scaleHeight);
    }
}
