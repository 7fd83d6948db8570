// Stand-in for Minecraft's Abilities (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
