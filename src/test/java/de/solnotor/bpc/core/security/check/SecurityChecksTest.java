/*
 * Tests the security checks inside the running program. Each test changes a module setting or an
 * OSGi configuration, then polls the stored check results until the expected score appears,
 * because checks rerun asynchronously after a change. Changed configurations are put back in
 * finally blocks, and most tests then wait for the default score again, so the next test starts
 * from the usual results. The report tests cover the ignoreInReport keys, which are set either by
 * check id or by result id, and they cover dropping results of unknown checks and of deleted
 * backend connections.
 */
package de.solnotor.bpc.core.security.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.api.security.CheckResultReportService;
import de.solnotor.bpc.api.security.CheckResultStorageService;
import de.solnotor.bpc.api.security.Report;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.httpproxy.TestBackend;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

class SecurityChecksTest {

    /**
     * Waits until the stored result of that id has the score, and returns it.
     */
    static CheckResult awaitScore(String checkResultId, int score) throws Exception {
        CheckResult latest = null;
        // 100 rounds with a 200 ms pause give about 20 seconds before the test fails. The failure
        // message shows the last result seen, or null if none was ever stored under that id.
        for (int i = 0; i < 100; i++) {
            latest = TestProgram.service(CheckResultStorageService.class).getLatestCheckResults().stream()
                    .filter(result -> result.getIdentifier().equals(checkResultId)).findFirst().orElse(null);
            if (latest != null && latest.getScore() == score) {
                return latest;
            }
            Thread.sleep(200);
        }
        // fail always throws; its generic return type only lets this line stand as the method's
        // return.
        return fail("Result " + checkResultId + " has not the score " + score + ": " + latest);
    }

    /**
     * Puts the values into the configuration of the PID, keeping its other values, and returns the
     * values it had.
     */
    static Dictionary<String, Object> updateConfiguration(String pid, Map<String, Object> values) throws Exception {
        Configuration configuration = TestProgram.service(ConfigurationAdmin.class).getConfiguration(pid, null);
        // A configuration that was never set has null properties. Using an empty table instead
        // lets the merge work, and the caller can still restore the configuration with the
        // returned value.
        Dictionary<String, Object> before = configuration.getProperties() == null ? new Hashtable<>() : configuration.getProperties();
        Hashtable<String, Object> after = new Hashtable<>();
        // Every existing key is copied first, because Configuration.update replaces the whole
        // dictionary, so keys left out of values would otherwise be lost.
        before.keys().asIterator().forEachRemaining(key -> after.put(key, before.get(key)));
        after.putAll(values);
        configuration.update(after);
        return before;
    }

    @Test
    void baseUrlCheckScoresHttpsAndRerunsWhenTheSettingChanges() throws Exception {
        ModuleConfiguration core = TestProgram.service(ModuleManager.class).getModuleById("_core").getConfiguration();
        core.updateSetting(new SimpleSettingImpl(core.getSetting("bpcBaseUrl"), "http://bpc.example"), true);
        assertEquals("bpcBaseUrl is using HTTP without TLS", awaitScore("base-url-https-check-bpc", 0).getDetailMessage());
        core.updateSetting(new SimpleSettingImpl(core.getSetting("bpcBaseUrl"), "https://bpc.example"), true);
        assertEquals("bpcBaseUrl is using HTTPS", awaitScore("base-url-https-check-bpc", 1).getDetailMessage());
    }

    @Test
    void httpsCheckFollowsThePaxWebHttpSwitch() throws Exception {
        // HTTP is enabled in the test setup, so the check first has to report 0. Disabling HTTP
        // through the pax-web configuration must raise the score to 1.
        awaitScore("https-check-bpc", 0);
        Dictionary<String, Object> before = updateConfiguration("org.ops4j.pax.web", Map.of("org.osgi.service.http.enabled", "false"));
        try {
            assertEquals("HTTP is disabled", awaitScore("https-check-bpc", 1).getDetailMessage());
        } finally {
            TestProgram.service(ConfigurationAdmin.class).getConfiguration("org.ops4j.pax.web", null).update(before);
        }
        // The test waits for the score to return to 0 after the restore, so that later tests that
        // read this result see the default.
        awaitScore("https-check-bpc", 0);
    }

    @Test
    void ipPinningCheckFollowsTheCoreConfiguration() throws Exception {
        awaitScore("ip-pinning-check", 0);
        Dictionary<String, Object> before = updateConfiguration("de.solnotor.bpc.core", Map.of("de.solnotor.bpc.core.ipPinningCheck", "true"));
        try {
            assertEquals("IP pinning is enabled", awaitScore("ip-pinning-check", 1).getDetailMessage());
        } finally {
            TestProgram.service(ConfigurationAdmin.class).getConfiguration("de.solnotor.bpc.core", null).update(before);
        }
        awaitScore("ip-pinning-check", 0);
    }

    @Test
    void ipPinningCheckEndsItsThreadOnShutdown() throws Exception {
        awaitScore("ip-pinning-check", 0);
        // Threads are counted by name prefix before the test starts, because the program's own
        // IP-pinning check may already be running one.
        long threadsBefore = ipPinningCheckThreads();
        // A second instance outside the one the program runs. Calling modified and then
        // shutdownService must leave no extra thread with the prefix behind.
        IpPinningCheck check = new IpPinningCheck(TestProgram.get().getBundleContext());
        check.modified(Map.of());
        check.shutdownService();
        // Waits up to 50 × 100 ms = 5 s for the thread to end. The assertion after the loop then
        // fails if the thread is still alive.
        for (int i = 0; i < 50 && ipPinningCheckThreads() > threadsBefore; i++) {
            Thread.sleep(100);
        }
        assertEquals(threadsBefore, ipPinningCheckThreads());
    }

    private static long ipPinningCheckThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("bpc-core-ip-pinning-check")).count();
    }

    @Test
    void tlsCheckComparesTheJvmDefaultsWithTheChosenGuidelineProfile() throws Exception {
        // The JVM offers TLS 1.2 and 1.3, as the intermediate profile does, and CBC suites that it doesn't.
        CheckResult intermediate = awaitScore("tls-default", 1);
        assertTrue(intermediate.getDetailMessage().startsWith("Protocols fit the recommended protocols; Not recommended Cipher Suites"),
                intermediate.getDetailMessage());
        // With the modern profile, the JVM's TLSv1.2 shows up in the detail message as not
        // recommended, and the score drops to 0.
        updateConfiguration(AbstractBpcSecurityCheck.CHECKS_PID, Map.of("mozillaTlsRecommendationType", "modern"));
        try {
            assertTrue(awaitScore("tls-default", 0).getDetailMessage().contains("[TLSv1.2]"));
        } finally {
            // The profile is set back to intermediate explicitly. The value returned by
            // updateConfiguration is not used here.
            updateConfiguration(AbstractBpcSecurityCheck.CHECKS_PID, Map.of("mozillaTlsRecommendationType", "intermediate"));
        }
        awaitScore("tls-default", 1);
    }

    @Test
    void reportLeavesOutIgnoredAndUnknownResultsAndScoresTheRest() throws Exception {
        // Waiting for this result makes sure it is stored before the report is read, so its
        // absence below comes from the ignore key and not from timing.
        awaitScore("ip-pinning-check", 0);
        // A result whose check id has no matching check. The report must leave it out even though
        // it is not ignored.
        TestProgram.service(CheckResultStorageService.class).storeCheckResult(new CheckResultBuilder()
                .withCheckId("NoSuchCheck").withCheckResultId("no-such-check").withPoints(5).build());
        // IpPinningCheck ignores a check by its check id, and https-check-bpc ignores a single
        // result by its result id. https-check-bpc stays out of the report below even though
        // HttpsCheck is false, so a result-id key set to true is not undone by a check-id key set
        // to false.
        updateConfiguration(AbstractBpcSecurityCheck.CHECKS_PID, Map.of("IpPinningCheck.ignoreInReport", "true",
                "https-check-bpc.ignoreInReport", "true", "HttpsCheck.ignoreInReport", "false"));
        try {
            Report report = TestProgram.service(CheckResultReportService.class).getReport();
            List<String> ids = report.getCheckResults().stream().map(CheckResult::getIdentifier).toList();
            assertTrue(ids.containsAll(List.of("base-url-https-check-bpc", "tls-default")), ids.toString());
            assertFalse(ids.contains("ip-pinning-check"));
            assertFalse(ids.contains("https-check-bpc"));
            assertFalse(ids.contains("no-such-check"));
            int points = report.getCheckResults().stream().mapToInt(CheckResult::getScore).sum();
            int max = report.getCheckResults().stream().mapToInt(CheckResult::getMaxPoints).sum();
            // The report score is the sum of the points divided by the sum of the maximum points
            // of the reported results. For example, 3 of 4 gives 0.75. The small delta covers
            // floating-point rounding.
            assertEquals((double) points / max, report.getScore(), 1e-9);

            // IpPinningCheck.ignoreInReport is still true here, yet ip-pinning-check comes back.
            // So the result-id key wins over the check-id key in both directions.
            updateConfiguration(AbstractBpcSecurityCheck.CHECKS_PID, Map.of("ip-pinning-check.ignoreInReport", "false"));
            assertTrue(TestProgram.service(CheckResultReportService.class).getReport().getCheckResults().stream()
                    .anyMatch(result -> result.getIdentifier().equals("ip-pinning-check")));
        } finally {
            // The keys are set to false rather than removed; with false, the results are reported.
            updateConfiguration(AbstractBpcSecurityCheck.CHECKS_PID, Map.of("IpPinningCheck.ignoreInReport", "false",
                    "https-check-bpc.ignoreInReport", "false", "ip-pinning-check.ignoreInReport", "false"));
        }
    }

    @Test
    void httpProxyCheckScoresEachConnectionAndTheReportDropsDeletedOnes() throws Exception {
        // Every backend connection gets its own result, whose id ends with the connection's
        // instance id.
        String instanceId = TestBackend.createInstance("backendconnection", "http_proxy", Map.of("connectionBaseUrl", "http://backend.example"));
        String resultId = "backend-connection-http-proxy-" + instanceId;
        assertEquals("No TLS used", awaitScore(resultId, 0).getDetailMessage());
        ModuleConfiguration proxy = BackendConnections.getModuleConfiguration(TestProgram.service(ModuleManager.class), instanceId);
        proxy.updateSetting(new SimpleSettingImpl(proxy.getSetting("connectionBaseUrl"), "https://backend.example"), true);
        // HTTPS gives 2 points. Allowing untrusted connections takes one point off and puts the
        // validation note ahead of the TLS message.
        assertEquals("TLS activated", awaitScore(resultId, 2).getDetailMessage());
        proxy.updateSetting(new SimpleSettingImpl(proxy.getSetting("allowUntrustedConnections"), true), true);
        assertEquals("Disabled certificate validation; TLS activated", awaitScore(resultId, 1).getDetailMessage());
        assertTrue(TestProgram.service(CheckResultReportService.class).getReport().getCheckResults().stream()
                .anyMatch(result -> result.getIdentifier().equals(resultId)));

        // The report is read right after the delete, without polling, and must already leave out
        // the connection's result.
        TestBackend.deleteInstance("backendconnection", instanceId);
        assertFalse(TestProgram.service(CheckResultReportService.class).getReport().getCheckResults().stream()
                .anyMatch(result -> result.getIdentifier().equals(resultId)));
    }
}
