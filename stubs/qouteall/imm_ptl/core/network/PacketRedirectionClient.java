// Stand-in for Immersive Portals' PacketRedirectionClient (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.network;

public class PacketRedirectionClient {
    private static boolean isProcessingRedirectedMessage;

    public static boolean getIsProcessingRedirectedMessage() {
        return isProcessingRedirectedMessage;
    }
}
