/*
 * Carries one sub-level portal crossing as a network payload: the sub-level id, source and target
 * dimensions, origin and destination points, the portal's rotation quaternion, scale and normal, a
 * two-way flag and a tick number. STREAM_CODEC routes through write and read, which put the fields
 * on the wire as raw values in one fixed order, so the two methods must change together.
 */
package dev.cynera.immersive_portals_sable.transit;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record SubLevelPortalTeleportPayload(
    UUID subLevelId,
    ResourceKey<Level> fromDim,
    ResourceKey<Level> toDim,
    Vector3d originPos,
    Vector3d destPos,
    Quaterniond rotation,
    double scale,
    Vector3d normal,
    boolean biWay,
    int teleportTick
) implements CustomPacketPayload {

    /**
     * Channel id under the cynera namespace; type() returns it so the payload is paired with this
     * codec.
     */
    public static final Type<SubLevelPortalTeleportPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("cynera", "sub_level_portal_teleport"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SubLevelPortalTeleportPayload> STREAM_CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf));

    /**
     * The field order here must mirror the constructor arguments in read; the quaternion goes out
     * as x, y, z, w, eight bytes each.
     */
    private static void write(RegistryFriendlyByteBuf buf, SubLevelPortalTeleportPayload payload) {
        buf.writeUUID(payload.subLevelId);
        buf.writeResourceKey(payload.fromDim);
        buf.writeResourceKey(payload.toDim);
        writeVector3d(buf, payload.originPos);
        writeVector3d(buf, payload.destPos);
        buf.writeDouble(payload.rotation.x);
        buf.writeDouble(payload.rotation.y);
        buf.writeDouble(payload.rotation.z);
        buf.writeDouble(payload.rotation.w);
        buf.writeDouble(payload.scale);
        writeVector3d(buf, payload.normal);
        buf.writeBoolean(payload.biWay);
        buf.writeInt(payload.teleportTick);
    }

    /**
     * Java evaluates the arguments left to right, so each read takes from the buffer in the order
     * write produced; both dimension keys are resolved against the dimension registry.
     */
    private static SubLevelPortalTeleportPayload read(RegistryFriendlyByteBuf buf) {
        return new SubLevelPortalTeleportPayload(
            buf.readUUID(),
            buf.readResourceKey(Registries.DIMENSION),
            buf.readResourceKey(Registries.DIMENSION),
            readVector3d(buf),
            readVector3d(buf),
            new Quaterniond(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()),
            buf.readDouble(),
            readVector3d(buf),
            buf.readBoolean(),
            buf.readInt());
    }

    /**
     * Three doubles in x, y, z order, 24 bytes, which readVector3d reads back the same way.
     */
    private static void writeVector3d(RegistryFriendlyByteBuf buf, Vector3d vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vector3d readVector3d(RegistryFriendlyByteBuf buf) {
        return new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<SubLevelPortalTeleportPayload> type() {
        return TYPE;
    }
}
