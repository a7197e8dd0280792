/*
 * Maps each HTTP method to the matching flow service call and hands these calls to
 * TestBackend.assertProxied. assertProxied sends them through a flow connection to a local test
 * backend, which try-with-resources closes afterwards.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.httpproxy.TestBackend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FlowServiceImplTest {

    @Test
    void forwardsToTheFlowServerWithFilteredAndAddedHeaders() throws Exception {
        FlowService flow = TestProgram.service(FlowService.class);
        Map<String, TestBackend.Call> calls = new LinkedHashMap<>();
        calls.put("GET", (id, h, q, s, b) -> flow.doGet(id, "items/7", null, q, h, s));
        calls.put("POST", (id, h, q, s, b) -> flow.doPost(id, "items/7", null, q, h, s, b));
        // PUT alone passes the path as "items" plus the id "7", while the other calls pass
        // "items/7" with null.
        calls.put("PUT", (id, h, q, s, b) -> flow.doPut(id, "items", "7", q, h, s, b));
        calls.put("DELETE", (id, h, q, s, b) -> flow.doDelete(id, "items/7", null, q, h, s));
        try (TestBackend backend = new TestBackend()) {
            TestBackend.assertProxied(FlowModule.MODULE_ID, "flow", backend, calls);
        }
    }
}
