/*
 * Defines the custom network payload that carries one sub-level's UUID and a list of portal
 * planes. The write and read methods define the wire layout in lockstep: the UUID, a plane count,
 * then for each plane its dimension key, point and keep vectors, and an optional rectangle behind
 * a boolean flag. Decoding keeps at most 16 planes, and handle hands the result to
 * SubLevelTransitAnchors.
 */
package dev.cynera.immersive_portals_sable.transit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Carries the portal planes that seed {@link SubLevelTransitAnchors} for one
 * sub-level on the client.
 */
public record SubLevelAnchorSeedPayload(
    UUID subLevelId,
    List<Plane> planes
) implements CustomPacketPayload
{
    /**
     * A portal plane in {@code dimension}; {@code keep} orients it. The
     * rectangle ({@code axisW}, {@code axisH}, half-extents) is optional and
     * {@code null} / zero when absent.
     */
    public record Plane(
        ResourceKey<Level> dimension,
        Vec3 point,
        Vec3 keep,
        Vec3 axisW,
        Vec3 axisH,
        double halfW,
        double halfH
    )
    {
    }

    /**
     * The payload is identified on the wire by the "cynera" namespace and the
     * "sub_level_anchor_seeds" path.
     */
    public static final CustomPacketPayload.Type<SubLevelAnchorSeedPayload> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cynera", "sub_level_anchor_seeds")
        );

    /**
     * Both directions delegate to the static methods below, so any change to the layout must be
     * made in write and read together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubLevelAnchorSeedPayload> STREAM_CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(
        final RegistryFriendlyByteBuf buf,
        final SubLevelAnchorSeedPayload payload
    )
    {
        buf.writeUUID(payload.subLevelId);
        // The count goes first, because read uses it to know how many plane records follow.
        buf.writeVarInt(payload.planes.size());
        for (final Plane plane : payload.planes)
        {
            buf.writeResourceKey(plane.dimension());
            buf.writeDouble(plane.point().x);
            buf.writeDouble(plane.point().y);
            buf.writeDouble(plane.point().z);
            buf.writeDouble(plane.keep().x);
            buf.writeDouble(plane.keep().y);
            buf.writeDouble(plane.keep().z);

            // The rectangle is sent only when both axes are present, and the half-extents travel
            // only with it. A plane with just one axis therefore arrives with both axes null and
            // half-extents 0.0.
            final boolean hasRect = plane.axisW() != null && plane.axisH() != null;
            buf.writeBoolean(hasRect);
            if (hasRect)
            {
                buf.writeDouble(plane.axisW().x);
                buf.writeDouble(plane.axisW().y);
                buf.writeDouble(plane.axisW().z);
                buf.writeDouble(plane.axisH().x);
                buf.writeDouble(plane.axisH().y);
                buf.writeDouble(plane.axisH().z);
                buf.writeDouble(plane.halfW());
                buf.writeDouble(plane.halfH());
            }
        }
    }

    /** Reads every plane but keeps at most 16. */
    private static SubLevelAnchorSeedPayload read(final RegistryFriendlyByteBuf buf)
    {
        final UUID subLevelId = buf.readUUID();
        final int count = buf.readVarInt();
        // The capacity is capped at 16 because no more than that are ever kept.
        final List<Plane> planes = new ArrayList<>(Math.min(count, 16));
        // Every plane is read even past 16, so that the buffer is fully consumed in step with what
        // write produced.
        for (int i = 0; i < count; i++)
        {
            final ResourceKey<Level> dimension = buf.readResourceKey(Registries.DIMENSION);
            final Vec3 point = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            final Vec3 keep = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());

            Vec3 axisW = null;
            Vec3 axisH = null;
            double halfW = 0.0;
            double halfH = 0.0;
            // Without the rectangle flag, the defaults of null axes and 0.0 half-extents stand,
            // matching the absent case that Plane documents.
            if (buf.readBoolean())
            {
                axisW = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                axisH = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                halfW = buf.readDouble();
                halfH = buf.readDouble();
            }

            // Only the first 16 planes in wire order are kept, and later ones are dropped.
            if (planes.size() < 16)
            {
                planes.add(new Plane(dimension, point, keep, axisW, axisH, halfW, halfH));
            }
        }
        return new SubLevelAnchorSeedPayload(subLevelId, planes);
    }

    public static void handle(final SubLevelAnchorSeedPayload payload)
    {
        // The payload is passed through unchanged to the anchor store.
        SubLevelTransitAnchors.acceptSeeds(payload.subLevelId(), payload.planes());
    }

    @Override
    public CustomPacketPayload.Type<SubLevelAnchorSeedPayload> type()
    {
        return TYPE;
    }
}
