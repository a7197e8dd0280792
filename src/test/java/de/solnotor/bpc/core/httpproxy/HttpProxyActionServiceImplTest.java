/*
 * Runs the shared action checks of TestBackend against an http_proxy backend connection.
 */
package de.solnotor.bpc.core.httpproxy;

import org.junit.jupiter.api.Test;

class HttpProxyActionServiceImplTest {

    @Test
    void actionThroughBackendConnectionSucceedsFailsOrThrowsAsTheBackendAnswers() throws Exception {
        TestBackend.assertActions("backendconnection", "http_proxy");
    }
}
