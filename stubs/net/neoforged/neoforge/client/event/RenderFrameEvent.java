// Stand-in for NeoForge's RenderFrameEvent: Pre is posted on the game bus as each frame starts.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    public static class Pre extends RenderFrameEvent {
    }
}
