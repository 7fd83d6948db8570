// Stand-in for Blaze3D's RenderSystem (GL is not driven): state calls are recorded in plain
// fields or passed to GlStateManager; parameter and scissor calls are no-ops.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;

public class RenderSystem {
    private static final Thread renderThread = Thread.currentThread();
    private static final int[] shaderTextures = new int[12];
    private static FogShape shaderFogShape = FogShape.SPHERE;

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static int getShaderTexture(int index) {
        return index >= 0 && index < shaderTextures.length ? shaderTextures[index] : 0;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static void texParameter(int target, int name, int value) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }
}
