// Stand-in for Sodium's SodiumWorldRenderer (Sodium is not rebuilt): a mixin target only.
package net.caffeinemc.mods.sodium.client.render;

public class SodiumWorldRenderer {
}
