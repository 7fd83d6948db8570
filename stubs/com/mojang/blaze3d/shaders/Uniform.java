// Stand-in for Blaze3D's shader Uniform (GL is not driven): the values last set are held;
// upload() is a no-op.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final int[] intValues;
    private final float[] floatValues;

    public Uniform(String name, int count) {
        this.name = name;
        this.intValues = new int[count];
        this.floatValues = new float[count];
    }

    public void set(int value) {
        intValues[0] = value;
    }

    public void set(float x, float y, float z, float w) {
        floatValues[0] = x;
        floatValues[1] = y;
        floatValues[2] = z;
        floatValues[3] = w;
    }

    public void upload() {
    }
}
