package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.cynera.TestServer;
import dev.cynera.immersive_portals_sable.mixin.SubLevelEntityCollisionGhostMixin;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.util.LevelAccelerator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * While the lab's deck straddles its portal (plane z 32.5, leading 64 ahead and 80 up), an entity
 * standing where the crossed bow emerges collides with that half only. Sable's collide sweep is engine work,
 * so its calls into SubLevelEntityCollisionGhostMixin are made here in its order: intersecting sub-levels,
 * the pose, then the block reads.
 */
class SubLevelGhostCollisionTest {

    private static Object call(String name, Object... args) throws Exception {
        for (Method method : SubLevelEntityCollisionGhostMixin.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void entityAtTheEmergedHalfCollidesWithItOnly() throws Exception {
        TestServer host = TestServer.start();
        host.run("cynera transit stage same");
        host.run("cynera transit go 4");
        host.tick(114);  // pivot at z 31.1: the bow (to z 35.6) is through, the stern (from z 26.6) is not
        ServerSubLevel deck = TestServer.hulls(host.overworld).getFirst();

        Entity walker = new Entity(new EntityType<>(), host.overworld);
        walker.setPos(0.5, 151.0, 98.0);  // on the emerged bow's image, above the deck floor (y 70 -> 150)
        host.overworld.addFreshEntity(walker);
        AABB box = walker.getBoundingBox();
        Operation<Iterable<SubLevel>> nearby = args -> Sable.HELPER.getAllIntersecting(host.overworld,
                (BoundingBox3d) args[2]);
        List<SubLevel> found = new ArrayList<>();
        ((Iterable<?>) call("mic$ghostIntersecting", Sable.HELPER, host.overworld,
                new BoundingBox3d(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ), nearby, walker))
                .forEach(subLevel -> found.add((SubLevel) subLevel));
        assertTrue(found.contains(deck));

        Operation<Object> ownPose = args -> deck.logicalPose();
        assertNotSame(deck.logicalPose(), call("mic$ghostLogicalPose", deck, ownPose, walker));
        LevelAccelerator blocks = new LevelAccelerator(host.overworld);
        Operation<BlockState> read = args -> blocks.getBlockState((BlockPos) args[1]);
        BlockPos bowFloor = BlockPos.containing(deck.logicalPose().transformPositionInverse(new Vec3(0.5, 70.5, 34.5)));
        BlockPos sternFloor = BlockPos.containing(deck.logicalPose().transformPositionInverse(new Vec3(0.5, 70.5, 28.5)));
        assertFalse(((BlockState) call("mic$onlyPresentHalfSolid", blocks, bowFloor, read)).isAir());
        assertTrue(((BlockState) call("mic$onlyPresentHalfSolid", blocks, sternFloor, read)).isAir());
        assertFalse(host.overworld.getBlockState(sternFloor).isAir());
        call("mic$clearRoutingState", (Object) null);
    }
}
