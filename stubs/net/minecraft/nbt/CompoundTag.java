// Stand-in for Minecraft's CompoundTag (the game is not rebuilt): an in-memory map of named tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tags sit in a map and have no byte form here, and toString gives the map's text rather than the
 * game's SNBT.
 */
public class CompoundTag implements Tag {
    private static final byte TAG_INT = 3;
    private static final byte TAG_STRING = 8;
    private static final byte TAG_INT_ARRAY = 11;
    private static final byte TAG_LONG_ARRAY = 12;

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** A primitive tag (int, double, string, int[] or long[]) held by value. */
    private record Value(byte id, Object value) implements Tag {
        @Override
        public byte getId() {
            return id;
        }

        @Override
        public String toString() {
            return value instanceof int[] ints ? java.util.Arrays.toString(ints)
                    : value instanceof long[] longs ? java.util.Arrays.toString(longs) : String.valueOf(value);
        }
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /**
     * Only an exact type id matches here, while the game also treats 99 as any numeric tag.
     */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putInt(String key, int value) {
        tags.put(key, new Value(TAG_INT, value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new Value(TAG_DOUBLE, value));
    }

    public void putString(String key, String value) {
        tags.put(key, new Value(TAG_STRING, value));
    }

    public String getString(String key) {
        return tags.get(key) instanceof Value v && v.value() instanceof String string ? string : "";
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new Value(TAG_LONG_ARRAY, value));
    }

    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        tags.put(key, new Value(TAG_INT_ARRAY,
                new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public int getInt(String key) {
        return tags.get(key) instanceof Value v && v.value() instanceof Number n ? n.intValue() : 0;
    }

    public double getDouble(String key) {
        return tags.get(key) instanceof Value v && v.value() instanceof Number n ? n.doubleValue() : 0.0;
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof Value v && v.value() instanceof long[] longs ? longs : new long[0];
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof Value v && v.value() instanceof int[] ints && ints.length == 4;
    }

    public UUID getUUID(String key) {
        int[] ints = (int[]) ((Value) tags.get(key)).value();
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The stored list when its elements are of {@code type} (or it is empty); a new empty list otherwise. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public boolean equals(Object o) {
        // Array values compare by reference here, so two compounds holding equal int or long
        // arrays are unequal, unlike the game, which compares array contents.
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
