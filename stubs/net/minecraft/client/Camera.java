// Stand-in for Minecraft's Camera (the renderer is not rebuilt): its position, held plainly.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    protected Vec3 position = new Vec3(0.0, 0.0, 0.0);

    public Vec3 getPosition() {
        return position;
    }
}
