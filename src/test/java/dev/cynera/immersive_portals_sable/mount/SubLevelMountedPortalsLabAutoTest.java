package dev.cynera.immersive_portals_sable.mount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** CYNERA_MOUNT_LAB_AUTO, read once by the mod, so set for a game run of its own ({@link MountServerRun}). */
class SubLevelMountedPortalsLabAutoTest {

    private static String run(String variable, String value, int ticks) throws IOException, InterruptedException {
        ProcessBuilder game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MountServerRun.class.getName(), Integer.toString(ticks))
                .redirectErrorStream(true);
        game.environment().put(variable, value);
        Process process = game.start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), log);
        return log;
    }

    @Test
    void labAutoStagesTheRigAndStandsThePlayerOnIt() throws Exception {
        String log = run("CYNERA_MOUNT_LAB_AUTO", "same", 250);
        assertTrue(log.contains("Mounted-portal rig staged (same)"), log);
        // Above the deck's first corner: the deck spans x -3..3, z 7..13 ahead of the player, its frame tops out at y 69.
        assertTrue(log.contains("player at (-2.5, 70.0, 7.5)"), log);
    }
}
