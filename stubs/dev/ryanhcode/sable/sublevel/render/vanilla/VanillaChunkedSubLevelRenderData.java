// Stand-in for Sable's VanillaChunkedSubLevelRenderData (the physics sub-level mod is not rebuilt): only the members
// CyneRa calls. The meshing and drawing are the game renderer's work; this holds the sections and the pose maths.
// It also implements the mod's VanillaChunkedSubLevelRenderDataAccessor, which the mixin runtime adds in the game
// (none runs here); the dispatcher is the one of the level renderer drawing the sub-level's level.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import dev.cynera.immersive_portals_sable.mixin.VanillaChunkedSubLevelRenderDataAccessor;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3dc;
import qouteall.imm_ptl.core.ClientWorldLoader;

public class VanillaChunkedSubLevelRenderData implements SubLevelRenderData, VanillaChunkedSubLevelRenderDataAccessor {
    private final ClientSubLevel subLevel;
    private final ObjectList<SectionRenderDispatcher.RenderSection> sections = new ObjectArrayList<>();
    private SectionRenderDispatcher sectionRenderDispatcher;

    public VanillaChunkedSubLevelRenderData(ClientSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public ClientSubLevel getSubLevel() {
        return subLevel;
    }

    public ObjectList<SectionRenderDispatcher.RenderSection> allRenderSections() {
        return sections;
    }

    public SectionRenderDispatcher.RenderSection getRenderSection(SectionPos pos) {
        for (SectionRenderDispatcher.RenderSection section : sections) {
            BlockPos origin = section.getOrigin();
            if (SectionPos.blockToSectionCoord(origin.getX()) == pos.x()
                    && SectionPos.blockToSectionCoord(origin.getY()) == pos.y()
                    && SectionPos.blockToSectionCoord(origin.getZ()) == pos.z()) {
                return section;
            }
        }
        return null;
    }

    public void setDirty(int sectionX, int sectionY, int sectionZ, boolean important) {
        SectionRenderDispatcher.RenderSection section = getRenderSection(SectionPos.of(sectionX, sectionY, sectionZ));
        if (section != null) {
            section.setDirty(important);
        }
    }

    /** Sections with something compiled to draw. */
    public int getVisibleSectionCount() {
        int count = 0;
        for (SectionRenderDispatcher.RenderSection section : sections) {
            if (!section.getCompiled().hasNoRenderableLayers()) {
                count++;
            }
        }
        return count;
    }

    /** Camera-relative transform of the plot (about its rotation point) under the render pose. */
    public Matrix4f getTransformation(double cameraX, double cameraY, double cameraZ, Matrix4f dest) {
        Pose3dc pose = subLevel.renderPose();
        Vector3dc position = pose.position();
        Vector3dc scale = pose.scale();
        return dest.translation((float) (position.x() - cameraX), (float) (position.y() - cameraY),
                        (float) (position.z() - cameraZ))
                .rotate(new Quaternionf(pose.orientation()))
                .scale((float) scale.x(), (float) scale.y(), (float) scale.z());
    }

    /** Draws one layer of the compiled sections (GL work of the renderer: nothing here). */
    public void renderChunkedSubLevel(RenderType layer, ShaderInstance shader, Matrix4f modelView,
                                      double cameraX, double cameraY, double cameraZ) {
    }

    @Override
    public SectionRenderDispatcher mic$getSectionRenderDispatcher() {
        if (sectionRenderDispatcher == null && subLevel.getLevel() != null) {
            LevelRenderer renderer = ClientWorldLoader.WORLD_RENDERER_MAP.get(subLevel.getLevel().dimension());
            sectionRenderDispatcher = renderer == null ? null : renderer.getSectionRenderDispatcher();
        }
        return sectionRenderDispatcher;
    }
}
