// Stand-in for Blaze3D's shader Program (not rebuilt): only its stage type.
package com.mojang.blaze3d.shaders;

public class Program {
    public enum Type {
        VERTEX,
        FRAGMENT
    }
}
