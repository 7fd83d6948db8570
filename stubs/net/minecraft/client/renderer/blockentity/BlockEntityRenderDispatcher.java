// Stand-in for Minecraft's BlockEntityRenderDispatcher (the renderer is not rebuilt): a mixin target; it also
// implements Sable's BlockEntityRenderDispatcherExtension (the camera position block entities are drawn from),
// which Sable's mixin adds in the game.
package net.minecraft.client.renderer.blockentity;

import dev.ryanhcode.sable.mixinterface.BlockEntityRenderDispatcherExtension;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher implements BlockEntityRenderDispatcherExtension {
    private Vec3 cameraPosition;

    @Override
    public void sable$setCameraPosition(Vec3 cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
