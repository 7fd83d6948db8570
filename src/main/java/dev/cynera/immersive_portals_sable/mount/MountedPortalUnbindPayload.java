/*
 * Names a single portal by UUID, 16 bytes on the wire, and carries no sub-level or geometry.
 */
package dev.cynera.immersive_portals_sable.mount;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MountedPortalUnbindPayload(UUID portalId) implements CustomPacketPayload {
    /**
     * Registered as "cynera:mounted_portal_unbind", separate from the bind payload.
     */
    public static final CustomPacketPayload.Type<MountedPortalUnbindPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cynera", "mounted_portal_unbind")
    );

    /**
     * Writes and reads a single UUID.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MountedPortalUnbindPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeUUID(payload.portalId),
                    buf -> new MountedPortalUnbindPayload(buf.readUUID())
            );

    @Override
    public CustomPacketPayload.Type<MountedPortalUnbindPayload> type() {
        return TYPE;
    }
}
