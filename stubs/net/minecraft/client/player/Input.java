// Stand-in for Minecraft's player Input (the game is not rebuilt): the movement state a tick sets.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean slow, float sneakSpeed) {
    }
}
