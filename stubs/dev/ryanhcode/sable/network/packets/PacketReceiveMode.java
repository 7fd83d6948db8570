// Stand-in for Sable's PacketReceiveMode (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.network.packets;

/** Which transport a dual packet arrived on. */
public enum PacketReceiveMode {
    TCP,
    UDP
}
