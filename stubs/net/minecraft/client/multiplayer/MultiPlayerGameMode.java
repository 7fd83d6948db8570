// Stand-in for Minecraft's MultiPlayerGameMode (networking is not rebuilt): digging and using
// would talk to the server, so both report that nothing happened.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        return false;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
}
