// Stand-in for Minecraft's CollisionContext (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }
}
