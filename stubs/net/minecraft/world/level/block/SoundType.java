// Stand-in for Minecraft's SoundType (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/**
 * Keeps only a break sound, built from a name, while Minecraft's SoundType also keeps step, place,
 * hit and fall sounds.
 */
public class SoundType {
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F, "intentionally_empty");
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "block.stone.break");
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, "block.wood.break");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "block.metal.break");
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, "block.glass.break");
    public static final SoundType NETHERRACK = new SoundType(1.0F, 1.0F, "block.netherrack.break");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;

    public SoundType(float volume, float pitch, String breakSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = new SoundEvent(breakSound);
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }
}
