// Stand-in for Blaze3D's VertexBuffer (GL is not driven): the draw mode of its last upload.
// It also implements the mod's VertexBufferModeAccessor, which the mixin runtime adds in the game (none runs here).
package com.mojang.blaze3d.vertex;

import dev.cynera.immersive_portals_sable.mixin.VertexBufferModeAccessor;

public class VertexBuffer implements VertexBufferModeAccessor {
    private VertexFormat.Mode mode;

    @Override
    public VertexFormat.Mode mic$getMode() {
        return mode;
    }
}
