// Stand-in for Sable's CanFallAtleastHelper (the physics sub-level mod is not rebuilt): a mixin target CyneRa needs; no member is called.
package dev.ryanhcode.sable.mixinhelpers;

public class CanFallAtleastHelper {
}
