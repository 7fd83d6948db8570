/*
 * Carries a sub-level's UUID and its dimension key from server to client. The codec writes the
 * UUID and then the dimension key, and reads them back in that same order, resolving the key
 * against the dimension registry. On handling, the client level for that dimension is ensured
 * first, and only then is the sub-level-to-dimension mapping recorded.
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

/**
 * Tells the client which dimension a sub-level belongs to. On receipt the client level for that
 * dimension is ensured and the record is stored in {@link SubLevelClientDimensions}.
 */
public record SubLevelDimensionRecordPayload(UUID subLevelId, ResourceKey<Level> dimension) implements CustomPacketPayload {
    public static final Type<SubLevelDimensionRecordPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cynera", "sub_level_dimension_record"));

    /**
     * Built from the write and read pair below, so any field added to the record must be handled
     * in both.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubLevelDimensionRecordPayload> STREAM_CODEC =
            StreamCodec.of(SubLevelDimensionRecordPayload::write, SubLevelDimensionRecordPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, SubLevelDimensionRecordPayload payload) {
        // Order matters: the UUID goes first and the key second, matching read.
        buf.writeUUID(payload.subLevelId);
        buf.writeResourceKey(payload.dimension);
    }

    private static SubLevelDimensionRecordPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the UUID is consumed before the
        // dimension key, as written.
        return new SubLevelDimensionRecordPayload(buf.readUUID(), buf.readResourceKey(Registries.DIMENSION));
    }

    public static void handle(SubLevelDimensionRecordPayload payload) {
        // Runs before record, so the level already exists once the mapping is stored.
        SubLevelClientDimensions.ensureClientLevel(payload.dimension());
        SubLevelClientDimensions.record(payload.subLevelId(), payload.dimension());
    }

    @Override
    public Type<SubLevelDimensionRecordPayload> type() {
        return TYPE;
    }
}
