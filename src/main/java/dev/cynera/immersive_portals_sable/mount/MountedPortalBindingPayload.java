/*
 * Packs a portal's binding to a sub-level into one custom network payload: two UUIDs, three double
 * vectors and a quaternion. The codec writes and reads the fields one after another with no tags
 * or lengths, so the order in write and in read must stay the same.
 */
package dev.cynera.immersive_portals_sable.mount;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record MountedPortalBindingPayload(
        UUID portalId,
        UUID subLevelId,
        Vector3d rawOrigin,
        Vector3d rawAxisW,
        Vector3d rawAxisH,
        Quaterniond baseRotation
) implements CustomPacketPayload {
    /**
     * The type is registered under the "cynera" namespace; the receiving side must use this same
     * id to decode the packet.
     */
    public static final CustomPacketPayload.Type<MountedPortalBindingPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cynera", "mounted_portal_bind")
    );

    /**
     * Every encode and decode goes through write and read; the payload always takes 2×16 + 13×8 =
     * 136 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MountedPortalBindingPayload> STREAM_CODEC =
            StreamCodec.of(MountedPortalBindingPayload::write, MountedPortalBindingPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, MountedPortalBindingPayload payload) {
        buf.writeUUID(payload.portalId);
        buf.writeUUID(payload.subLevelId);
        writeVector3d(buf, payload.rawOrigin);
        writeVector3d(buf, payload.rawAxisW);
        writeVector3d(buf, payload.rawAxisH);
        // The quaternion is sent as raw x, y, z, w with no normalization, so the receiver gets
        // exactly the values that were sent.
        buf.writeDouble(payload.baseRotation.x);
        buf.writeDouble(payload.baseRotation.y);
        buf.writeDouble(payload.baseRotation.z);
        buf.writeDouble(payload.baseRotation.w);
    }

    private static MountedPortalBindingPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads consume the UUIDs,
        // vectors and quaternion in the order write produced them.
        return new MountedPortalBindingPayload(
                buf.readUUID(),
                buf.readUUID(),
                readVector3d(buf),
                readVector3d(buf),
                readVector3d(buf),
                new Quaterniond(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble())
        );
    }

    private static void writeVector3d(RegistryFriendlyByteBuf buf, Vector3d vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vector3d readVector3d(RegistryFriendlyByteBuf buf) {
        // The arguments are read in x, y, z order, which matches writeVector3d.
        return new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public CustomPacketPayload.Type<MountedPortalBindingPayload> type() {
        return TYPE;
    }
}
