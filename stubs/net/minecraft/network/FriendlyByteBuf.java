// Stand-in for Minecraft's FriendlyByteBuf: wraps a Netty ByteBuf and really reads/writes the
// values CyneRa's code moves through it (VarInts, UUIDs, bit sets, NBT markers...).
package net.minecraft.network;

import java.util.BitSet;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Lengths are read and written with no size limit here, unlike the game, which throws when a
 * string, byte array or long array length exceeds its allowed size.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf copy() {
        return source.copy();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean release() {
        return source.release();
    }

    public FriendlyByteBuf writeBytes(FriendlyByteBuf other) {
        source.writeBytes(other.source);
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeShort(int value) {
        source.writeShort(value);
        return this;
    }

    public short readShort() {
        return source.readShort();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long v : values) {
            source.writeLong(v);
        }
        return this;
    }

    public long[] readLongArray() {
        long[] values = new long[readVarInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = source.readLong();
        }
        return values;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeByteArray(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return new String(readByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public void writeBitSet(BitSet bits) {
        writeLongArray(bits.toLongArray());
    }

    public BitSet readBitSet() {
        return BitSet.valueOf(readLongArray());
    }

    public void writeResourceKey(ResourceKey<?> key) {
        writeUtf(key.location().toString());
    }

    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends Registry<T>> registry) {
        return ResourceKey.create(registry, ResourceLocation.parse(readUtf()));
    }

    // The NBT stand-in has no wire form: a null tag is the end marker (0), any other tag is
    // written as an empty compound (10, 0). Tag contents are not carried.
    public FriendlyByteBuf writeNbt(Tag tag) {
        source.writeByte(tag == null ? 0 : 10);
        if (tag != null) {
            source.writeByte(0);
        }
        return this;
    }

    /**
     * Only the marker and one more byte are read, so a real tag body from the game would be left
     * in the buffer; the game decodes the whole tag.
     */
    public CompoundTag readNbt() {
        if (source.readByte() == 0) {
            return null;
        }
        source.readByte();
        return new CompoundTag();
    }
}
