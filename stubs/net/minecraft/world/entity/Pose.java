// Stand-in for Minecraft's Pose (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
}
