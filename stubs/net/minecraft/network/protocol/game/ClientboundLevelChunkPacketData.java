// Stand-in for Minecraft's ClientboundLevelChunkPacketData: a chunk's heightmaps, section bytes and
// block entities, decoded from the wire layout.
package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public class ClientboundLevelChunkPacketData {
    private final CompoundTag heightmaps;
    private final byte[] buffer;
    private final int blockEntityCount;

    public ClientboundLevelChunkPacketData(FriendlyByteBuf buf) {
        this.heightmaps = buf.readNbt();
        this.buffer = buf.readByteArray();
        this.blockEntityCount = buf.readVarInt();
        for (int i = 0; i < blockEntityCount; i++) {
            buf.readByte();      // packed x/z
            buf.readShort();     // y
            buf.readVarInt();    // type id
            buf.readNbt();       // tag
        }
    }

    public interface BlockEntityTagOutput {
    }
}
