package dev.cynera.immersive_portals_sable.mixin;

import foundry.veil.forge.network.NeoForgeClientPacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import qouteall.imm_ptl.core.network.PacketRedirectionClient;

/**
 * Makes Veil's client packet context report the client's current level while Immersive Portals is
 * processing a redirected packet, instead of the local player's level.
 */
@Mixin(value = NeoForgeClientPacketContext.class, remap = false)
public abstract class VeilRedirectedPacketLevelMixin {

    @Shadow
    public abstract LocalPlayer player();

    public Level level() {
        if (PacketRedirectionClient.getIsProcessingRedirectedMessage()) {
            ClientLevel redirected = Minecraft.getInstance().level;
            if (redirected != null) {
                return redirected;
            }
        }
        LocalPlayer player = this.player();
        return player == null ? Minecraft.getInstance().level : player.level();
    }
}
