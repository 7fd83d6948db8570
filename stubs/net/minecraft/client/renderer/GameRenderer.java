// Stand-in for Minecraft's GameRenderer (the renderer is not rebuilt): holds the main camera and
// the light texture; picking the crosshair target is engine work and leaves the hit result as is.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public void pick(float partialTick) {
    }
}
