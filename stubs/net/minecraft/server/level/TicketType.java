// Stand-in for Minecraft's TicketType: a kind of chunk-loading ticket.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal");

    private final String name;

    protected TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
