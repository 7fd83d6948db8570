package dev.cynera.immersive_portals_sable.mount;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.cynera.ModLoad;

import org.junit.jupiter.api.Test;

/** With CYNERA_MOUNT_SELF_TEST set (by the build's self-tests run), the mount self-test runs to its summary line;
 * the portal made in the cube's plot is kicked out to the world and follows it. */
class SubLevelMountedPortalsSelfTestEnvTest {

    @Test
    void selfTestRunsToItsSummaryLine() {
        String log = ModLoad.capturedLog(() -> {
            TestServer host = TestServer.start();
            for (int tick = 0; tick < 400; tick++) {
                host.server.tickServer(() -> true);
            }
        });
        assertTrue(log.matches("(?s).*MOUNT SELF-TEST finished: follow PASS / translate (PASS|FAIL) / rotate (PASS|FAIL)"
                + " / unclaimed PASS / undragged PASS -> (PASS|FAIL).*"), log);
    }
}
