// Stand-in for Minecraft's SectionRenderDispatcher (the renderer is not rebuilt): render sections
// with their dirty flag and compiled state. Meshing is engine work: a synchronous rebuild here
// yields a compiled section with no geometry, and there are no GPU uploads to flush. A section also implements
// Sable's RenderSectionExtension (its listener switch), which Sable's mixin adds in the game.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SectionRenderDispatcher {

    public void rebuildSectionSync(RenderSection section, RenderRegionCache regionCache) {
        section.compiled.set(new CompiledSection());
    }

    public void uploadAllPendingUploads() {
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();

        protected final Set<RenderType> hasBlocks = new HashSet<>();
        protected final List<BlockEntity> renderableBlockEntities = new ArrayList<>();

        public boolean hasNoRenderableLayers() {
            return hasBlocks.isEmpty();
        }

        public boolean isEmpty(RenderType layer) {
            return !hasBlocks.contains(layer);
        }

        public List<BlockEntity> getRenderableBlockEntities() {
            return renderableBlockEntities;
        }
    }

    public class RenderSection implements RenderSectionExtension {
        public final AtomicReference<CompiledSection> compiled = new AtomicReference<>(CompiledSection.UNCOMPILED);
        private final BlockPos origin;
        private boolean dirty = true;
        private boolean playerChanged;
        private boolean listening = true;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public CompiledSection getCompiled() {
            return compiled.get();
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean playerChanged) {
            boolean wasDirty = dirty;
            dirty = true;
            this.playerChanged = playerChanged | (wasDirty && this.playerChanged);
        }

        public void setNotDirty() {
            dirty = false;
            playerChanged = false;
        }

        @Override
        public void sable$setListening(boolean listening) {
            this.listening = listening;
        }
    }
}
