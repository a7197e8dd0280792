/*
 * Runs the shared TestBackend action assertions for the flow module's flow connection type.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.core.httpproxy.TestBackend;

import org.junit.jupiter.api.Test;

class FlowActionServiceImplTest {

    @Test
    void actionThroughFlowSucceedsFailsOrThrowsAsTheFlowServerAnswers() throws Exception {
        TestBackend.assertActions(FlowModule.MODULE_ID, "flow");
    }
}
