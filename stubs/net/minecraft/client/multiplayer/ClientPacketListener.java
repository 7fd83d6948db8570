// Stand-in for Minecraft's ClientPacketListener (networking is not rebuilt): a mixin target only.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
