// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: chunk x/z, chunk data and light
// data, decoded from the vanilla wire layout by STREAM_CODEC.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC =
        StreamCodec.of((buf, packet) -> {
            // Encoding always throws here, whereas the game's codec writes the packet.
            throw new UnsupportedOperationException("chunk packets are only decoded here");
        }, ClientboundLevelChunkWithLightPacket::new);

    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;

    private ClientboundLevelChunkWithLightPacket(RegistryFriendlyByteBuf buf) {
        this.x = buf.readInt();
        this.z = buf.readInt();
        this.chunkData = new ClientboundLevelChunkPacketData(buf);
        // The light data is read only to skip past it and is then dropped, while the game keeps it
        // in the packet.
        for (int mask = 0; mask < 4; mask++) {
            buf.readBitSet(); // sky, block, empty sky, empty block
        }
        for (int list = 0; list < 2; list++) {
            int count = buf.readVarInt();
            for (int i = 0; i < count; i++) {
                buf.readByteArray();
            }
        }
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
