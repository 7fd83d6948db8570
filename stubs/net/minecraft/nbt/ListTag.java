// Stand-in for Minecraft's ListTag (the game is not rebuilt): an in-memory list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    static final byte TAG_LIST = 9;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** The element type, taken from the first element (0 when empty). */
    byte getElementType() {
        return isEmpty() ? 0 : get(0).getId();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
