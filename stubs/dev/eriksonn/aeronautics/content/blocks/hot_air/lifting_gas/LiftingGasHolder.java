// Stand-in for Create Aeronautics' LiftingGasHolder (the mod is not rebuilt): only the members CyneRa calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas;

/** {@code type} is only passed through by CyneRa, so it is kept untyped here. */
public record LiftingGasHolder(Object type, LiftingGasData data) {
}
