// Stand-in for Immersive Portals' ClientTeleportationManager (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.teleportation;

public class ClientTeleportationManager {
    public static boolean isTeleportingTick;
}
