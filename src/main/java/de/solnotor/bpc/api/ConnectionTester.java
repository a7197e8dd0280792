/*
 * canBeUsedToPerformConnectionTest tells whether this tester handles an instance;
 * performConnectionTest reports a failed connection by throwing ConnectionTestException.
 */
package de.solnotor.bpc.api;

import java.util.Map;

/**
 * Tests the connection that a module instance configures, such as a backend connection.
 */
public interface ConnectionTester {

    void destroy();

    boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance);

    /**
     * Returns normally when the connection works.
     */
    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException;
}
