// Stand-in for Minecraft's Player (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();

    protected Player(EntityType<? extends Player> type, Level level) {
        super(type, level);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    /**
     * Fixed at 4.5; the game reads the player's block interaction range attribute, which defaults
     * to 4.5.
     */
    public double blockInteractionRange() {
        return 4.5;
    }

    public boolean canInteractWithBlock(BlockPos pos, double slop) {
        double reach = blockInteractionRange() + slop;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }
}
