// Stand-in for Minecraft's SoundSource (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS
}
