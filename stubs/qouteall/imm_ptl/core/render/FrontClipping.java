// Stand-in for Immersive Portals' FrontClipping (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.render;

public class FrontClipping {
    public static boolean isClippingEnabled;
    private static double[] activeClipPlaneEquationBeforeModelView = new double[4];

    public static double[] getActiveClipPlaneEquationBeforeModelView() {
        return activeClipPlaneEquationBeforeModelView.clone();
    }

    /** Uploading the clip plane is GL work: no-op here. */
    public static void updateClippingEquationUniformForCurrentShader(boolean isRenderingEntities) {
    }
}
