package dev.cynera.immersive_portals_sable.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.stream.StreamSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** {@code /cynera mount ...} run through the server's dispatcher by a player standing at (0.5, 64, 0.5) facing south. */
class SubLevelMountedPortalsLabTest {

    @Test
    void stageBuildsTheRigGoDrivesItClearTearsItDown() throws CommandSyntaxException {
        TestServer host = TestServer.start();
        CommandDispatcher<CommandSourceStack> commands = host.server.getCommands().getDispatcher();
        CommandSourceStack op = host.player.createCommandSourceStack().withPermission(2);

        assertEquals(1, commands.execute("cynera mount stage same", op));
        ServerSubLevel hull = TestServer.hulls(host.overworld).getFirst();
        assertEquals("mount-lab", hull.getName());
        // The deck 10 blocks ahead left the world for the hull's plot, and the pose puts it back in place.
        BlockPos deck = new BlockPos(0, 64, 10);
        assertTrue(host.overworld.getBlockState(deck).isAir());
        BlockPos plotDeck = BlockPos.containing(hull.logicalPose().transformPositionInverse(Vec3.atCenterOf(deck)));
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), host.overworld.getBlockState(plotDeck));
        assertEquals(Blocks.OBSIDIAN.defaultBlockState(), host.overworld.getBlockState(plotDeck.above()));
        Portal window = (Portal) StreamSupport.stream(host.overworld.getAllEntities().spliterator(), false)
                .filter(Portal.class::isInstance).findFirst().orElseThrow();
        assertEquals(2.0 * 3.0, window.getWidth() * window.getHeight());
        // It fills the frame's 2x3 opening: centred 3.5 above the deck, its width along the frame.
        assertEquals(new Vec3(0.0, 67.5, 10.5), window.getOriginPos());
        assertEquals(new Vec3(-1.0, 0.0, 0.0), window.getAxisW());

        // Driven at 4 blocks/s to the player's right (west): the first physics tick sets the speed, 20 more cover 4 blocks.
        Vector3d start = new Vector3d(hull.logicalPose().position());
        assertEquals(1, commands.execute("cynera mount go 4", op));
        for (int tick = 0; tick < 21; tick++) {
            host.server.tickServer(() -> true);
        }
        assertEquals(0.0, hull.logicalPose().position().distance(start.sub(4.0, 0.0, 0.0)), 1e-9);
        assertEquals(1, commands.execute("cynera mount stop", op));
        host.player.teleportTo(host.overworld, 30.0, 64.0, 30.0, 0.0F, 0.0F);
        assertEquals(1, commands.execute("cynera mount clear", op));
        assertTrue(hull.isRemoved());
        assertTrue(window.isRemoved());
        assertTrue(TestServer.hulls(host.overworld).isEmpty());
        assertEquals(new Vec3(0.5, 64.0, 0.5), host.player.position());
    }

    @Test
    void refusesBadArgumentsAndMissingRig() throws CommandSyntaxException {
        TestServer host = TestServer.start();
        CommandDispatcher<CommandSourceStack> commands = host.server.getCommands().getDispatcher();
        CommandSourceStack op = host.player.createCommandSourceStack().withPermission(2);

        assertThrows(CommandSyntaxException.class, () -> commands.execute("cynera mount stage sideways", op));
        assertThrows(CommandSyntaxException.class, () -> commands.execute("cynera mount go 50", op));
        assertThrows(CommandSyntaxException.class, () -> commands.execute("cynera mount go fast", op));
        assertThrows(CommandSyntaxException.class,
                () -> commands.execute("cynera mount stage", host.player.createCommandSourceStack()));
        // Nothing to drive before a stage.
        assertEquals(0, commands.execute("cynera mount go", op));
        // No room: a block in the deck's volume stops the stage before anything is built.
        host.overworld.setBlock(new BlockPos(2, 66, 12), Blocks.OBSIDIAN.defaultBlockState(), 3);
        assertEquals(0, commands.execute("cynera mount stage", op));
        assertTrue(TestServer.hulls(host.overworld).isEmpty());
        assertTrue(host.overworld.getBlockState(new BlockPos(0, 64, 10)).isAir());
    }
}
