// Stand-in for Blaze3D's GlStateManager (GL is not driven): the active texture unit and the
// texture bound on each unit, held plainly.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL13;

public class GlStateManager {
    private static final int[] boundTextures = new int[32];
    private static int activeTexture;

    /** The active unit as a GL enum (GL_TEXTURE0 + unit). */
    public static int _getActiveTexture() {
        return activeTexture + GL13.GL_TEXTURE0;
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture - GL13.GL_TEXTURE0;
    }

    public static void _bindTexture(int texture) {
        boundTextures[activeTexture] = texture;
    }
}
