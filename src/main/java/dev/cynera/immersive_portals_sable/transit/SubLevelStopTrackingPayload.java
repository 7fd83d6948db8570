/*
 * Carries one sub-level UUID from server to client, encoded by STREAM_CODEC and identified by the
 * shared TYPE constant.
 */
package dev.cynera.immersive_portals_sable.transit;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client command telling a client to stop drawing the sub-level with the given id.
 */
public record SubLevelStopTrackingPayload(UUID subLevelId) implements CustomPacketPayload {

    /**
     * type() returns this same instance, so every payload reports the one id built here.
     */
    public static final CustomPacketPayload.Type<SubLevelStopTrackingPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "cynera", "sub_level_stop_tracking"));

    /**
     * The whole wire form is the UUID alone, so the writer and reader must stay symmetric or
     * decoding misreads the packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubLevelStopTrackingPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeUUID(pkt.subLevelId),
                    buf -> new SubLevelStopTrackingPayload(buf.readUUID()));

    @Override
    public Type<SubLevelStopTrackingPayload> type() {
        return TYPE;
    }
}
