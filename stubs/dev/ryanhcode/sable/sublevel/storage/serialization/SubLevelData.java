// Stand-in for Sable's SubLevelData (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import net.minecraft.nbt.CompoundTag;

/** A sub-level saved to NBT. */
public class SubLevelData {
    private final CompoundTag fullTag;

    public SubLevelData(CompoundTag fullTag) {
        this.fullTag = fullTag;
    }

    public CompoundTag fullTag() {
        return fullTag;
    }
}
