// Stand-in for Blaze3D's RenderTarget (a GL framebuffer, not rebuilt): only a handle callers pass on.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
