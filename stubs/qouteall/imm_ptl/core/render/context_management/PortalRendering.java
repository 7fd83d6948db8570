// Stand-in for Immersive Portals' PortalRendering (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.render.context_management;

import java.util.ArrayList;
import java.util.List;

import qouteall.imm_ptl.core.portal.Portal;

public class PortalRendering {
    /** Portals whose pass is being rendered, outermost first (pushed by the renderer). */
    private static final List<Portal> PORTAL_LAYERS = new ArrayList<>();

    public static boolean isRendering() {
        return !PORTAL_LAYERS.isEmpty();
    }

    public static int getPortalLayer() {
        return PORTAL_LAYERS.size();
    }

    public static Portal getRenderingPortal() {
        return PORTAL_LAYERS.isEmpty() ? null : PORTAL_LAYERS.get(PORTAL_LAYERS.size() - 1);
    }
}
