package dev.cynera.immersive_portals_sable.transit;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.TestServer;
import dev.cynera.ModLoad;

import org.junit.jupiter.api.Test;

/**
 * With CYNERA_TRANSIT_SELF_TEST set (pom.xml's "self-tests" surefire run sets it for the *SelfTestEnvTest
 * classes only) the self-test stages its legs near the first player and ends with its summary line.
 */
class SubLevelPortalTransitSelfTestEnvTest {

    @Test
    void runsToItsSummaryLine() throws Exception {
        assertNotNull(System.getenv("CYNERA_TRANSIT_SELF_TEST"));
        TestServer host = TestServer.start();
        host.tick(1);
        // It waits for 20 s of real time after the first player appears before it touches terrain.
        Thread.sleep(20_500);
        StringBuilder log = new StringBuilder();
        for (int ticks = 0; ticks < 20_000 && !log.toString().contains("TRANSIT SELF-TEST finished:"); ticks += 200) {
            log.append(ModLoad.capturedLog(() -> host.tick(200)));
        }
        String summary = log.substring(log.indexOf("TRANSIT SELF-TEST finished:"));
        summary = summary.substring(0, summary.indexOf('\n'));
        for (String leg : new String[] {"same-dimension PASS", "double-portal chain PASS", "cross-dimension chain PASS",
                "L-shape arm PASS", "anchor-reload PASS", "occupied-slot relocation PASS", "real-nether support PASS"}) {
            assertTrue(summary.contains(leg), summary);
        }
    }
}
