package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.TestServer;
import dev.cynera.immersive_portals_sable.mixin.RapierPhysicsPipelineCutMixin;
import dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.util.LevelAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * While the lab's deck straddles its portal (plane z 32.5, keep -z), the post-physics tick's straddle scan
 * feeds the physics cut, and Sable's Rapier pipeline, through RapierPhysicsPipelineCutMixin, builds no collider at
 * the departed bow's plot positions while the stern still has its colliders. The pipeline's collider reads are
 * engine work, so the mixin's handlers are called here as handleBlockChange / handleChunkSectionAddition would.
 */
class PhysicsCutTest {

    private static Object call(Object mixin, String name, Object... args) throws Exception {
        for (Method method : RapierPhysicsPipelineCutMixin.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void departedBlocksBuildNoColliderAndTheRestDo() throws Exception {
        TestServer host = TestServer.start();
        host.run("cynera transit stage same");
        host.run("cynera transit go 4");
        host.tick(114);  // pivot at z 31.1: the bow (to z 35.6) is through the plane, the stern (from z 26.6) is not
        ServerSubLevel deck = TestServer.hulls(host.overworld).getFirst();

        // The pipeline of the deck's level, as Sable builds it (the mixin's shadowed field holds that level).
        RapierPhysicsPipelineCutMixin pipeline = new RapierPhysicsPipelineCutMixin() {
        };
        Field level = RapierPhysicsPipelineCutMixin.class.getDeclaredField("level");
        level.setAccessible(true);
        level.set(pipeline, host.overworld);

        BlockPos bow = BlockPos.containing(deck.logicalPose().transformPositionInverse(new Vec3(0.5, 70.5, 34.5)));
        BlockPos stern = BlockPos.containing(deck.logicalPose().transformPositionInverse(new Vec3(0.5, 70.5, 28.5)));
        assertFalse(host.overworld.getBlockState(bow).isAir());
        assertFalse(host.overworld.getBlockState(stern).isAir());

        LevelAccelerator accelerator = new LevelAccelerator(host.overworld);
        LevelChunk chunk = host.overworld.getChunk(bow.getX() >> 4, bow.getZ() >> 4);
        Operation<BlockState> levelRead = args -> ((ServerLevel) args[0]).getBlockState((BlockPos) args[1]);
        Operation<BlockState> acceleratorRead = args -> ((LevelAccelerator) args[0]).getBlockState((BlockPos) args[1]);
        Operation<VoxelNeighborhoodState> neighborhood = args -> VoxelNeighborhoodState.getState(
                (LevelAccelerator) args[0], (BlockPos) args[1], (LevelChunk) args[2]);

        // handleBlockChange: the collider data and the voxel neighbourhood of a departed block read as empty.
        assertTrue(((BlockState) call(pipeline, "mic$cutColliderData", host.overworld, bow, levelRead)).isAir());
        assertSame(VoxelNeighborhoodState.EMPTY, call(pipeline, "mic$cutNeighborhood", accelerator, bow, chunk, neighborhood));
        // handleChunkSectionAddition: the same through the accelerator's reads.
        assertTrue(((BlockState) call(pipeline, "mic$cutSectionColliderData", accelerator, bow, acceleratorRead)).isAir());

        // The stern has not crossed: its reads pass through unchanged.
        assertFalse(((BlockState) call(pipeline, "mic$cutColliderData", host.overworld, stern, levelRead)).isAir());
        assertFalse(((BlockState) call(pipeline, "mic$cutSectionColliderData", accelerator, stern, acceleratorRead)).isAir());
        assertNotSame(VoxelNeighborhoodState.EMPTY, call(pipeline, "mic$cutNeighborhood", accelerator, stern, chunk, neighborhood));

        // Another level's pipeline cuts nothing at the same plot position.
        level.set(pipeline, host.nether);
        assertSame(host.nether.getBlockState(bow), call(pipeline, "mic$cutColliderData", host.nether, bow, levelRead));
    }
}
