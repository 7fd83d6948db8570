// Stand-in for Minecraft's Tag (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_DOUBLE = 6;
    byte TAG_COMPOUND = 10;

    /** The tag's type id, as in the game's NBT format. */
    byte getId();
}
