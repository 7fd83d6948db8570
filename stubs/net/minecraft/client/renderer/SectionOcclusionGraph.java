// Stand-in for Minecraft's SectionOcclusionGraph (the renderer is not rebuilt): the live graph
// reference CyneRa's guard reads (null when no graph is built).
package net.minecraft.client.renderer;

import java.util.concurrent.atomic.AtomicReference;

public class SectionOcclusionGraph {
    private final AtomicReference<Object> currentGraph = new AtomicReference<>();
}
