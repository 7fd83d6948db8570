package dev.cynera.immersive_portals_sable.mount;

import dev.cynera.TestServer;

/** A dedicated run of the mod on the stand-in host for the environment-switched starts: one player online, {@code args[0]} server ticks. */
public final class MountServerRun {
    private MountServerRun() {
    }

    public static void main(String[] args) {
        TestServer host = TestServer.start();
        for (int tick = Integer.parseInt(args[0]); tick > 0; tick--) {
            host.server.tickServer(() -> true);
        }
        System.out.println("player at " + host.player.position());
    }
}
