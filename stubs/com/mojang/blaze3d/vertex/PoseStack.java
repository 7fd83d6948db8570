// Stand-in for Blaze3D's PoseStack (not rebuilt): the current pose matrix (JOML).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Matrix4f pose = new Matrix4f();

    public void mulPose(Matrix4f transform) {
        pose.mul(transform);
    }
}
