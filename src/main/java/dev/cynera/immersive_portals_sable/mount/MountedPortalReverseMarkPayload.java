/*
 * Carries only a portal UUID and a sub-level UUID as a custom payload, 32 bytes on the wire. The
 * lambda codec writes portalId first, and the reader passes the first UUID it reads into that same
 * slot.
 */
package dev.cynera.immersive_portals_sable.mount;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MountedPortalReverseMarkPayload(
        UUID portalId,
        UUID subLevelId
) implements CustomPacketPayload {
    /**
     * This id must differ from the bind and unbind ids so each packet reaches its own handler.
     */
    public static final CustomPacketPayload.Type<MountedPortalReverseMarkPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cynera", "mounted_portal_reverse_mark")
    );

    /**
     * Changing the write order without changing the read order would swap the two ids without any
     * error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MountedPortalReverseMarkPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeUUID(payload.portalId);
                        buf.writeUUID(payload.subLevelId);
                    },
                    buf -> new MountedPortalReverseMarkPayload(buf.readUUID(), buf.readUUID())
            );

    @Override
    public CustomPacketPayload.Type<MountedPortalReverseMarkPayload> type() {
        return TYPE;
    }
}
