// Stand-in for Blaze3D's VertexBuffer (GL is not driven): the draw mode of its last upload.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
    private VertexFormat.Mode mode;
}
