// Stand-in for NeoForge's PacketDistributor. There is no network: the stand-in host has one
// client in the same process, so a payload sent to a player (or to all players) is encoded
// with its registered codec, decoded again and handed to its registered client handler.
// Payloads with no registered handler are dropped, as a client without the mod would.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload);
        for (CustomPacketPayload more : payloads) deliver(more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload);
        for (CustomPacketPayload more : payloads) deliver(more);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload) {
        PayloadRegistrar.ClientBound<T> route = (PayloadRegistrar.ClientBound<T>) PayloadRegistrar.CLIENT_BOUND.get(payload.type());
        if (route == null) return;
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        route.codec().encode(wire, payload);
        T received = route.codec().decode(wire);
        route.handler().handle(received, new IPayloadContext() {
        });
    }
}
