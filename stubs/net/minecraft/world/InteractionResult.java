// Stand-in for Minecraft's InteractionResult (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
