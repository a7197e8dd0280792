/*
 * Runs connection tests for module instances whose parent module id is "flow".
 * canBeUsedToPerformConnectionTest picks out such instances. performConnectionTest builds a proxy
 * call from the instance and the core cookie name, then runs that call's connection test. destroy
 * releases the configuration tracker.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.core.httpproxy.HttpProxyCall;
import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class FlowConnectionTester implements ConnectionTester {

    private static final Logger LOGGER = LogManager.getLogger(FlowConnectionTester.class);

    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public FlowConnectionTester(final BundleContext bundleContext) {
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canBeUsedToPerformConnectionTest(final ModuleInstance moduleInstance) {
        LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance=...");
        // The comparison ignores case, so "Flow" also qualifies, and a null instance returns
        // false.
        if (moduleInstance != null && "flow".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())) {
            return true;
        }
        return false;
    }

    @Override
    public void performConnectionTest(final ModuleInstance moduleInstance, final Map<String, Object> testData) throws ConnectionTestException {
        try {
            CoreBundleConfiguration coreBundleConfig = coreBundleConfigurationTracker.getService();
            String cookieName = coreBundleConfig.getCookieName();
            // The cast expects a FlowModuleInstance. Any other type throws ClassCastException,
            // which the second catch wraps.
            HttpProxyCallConfig config = new HttpProxyCallConfigFromFlowInstance((FlowModuleInstance) moduleInstance);
            HttpProxyCall httpProxyCall = new HttpProxyCall(config, cookieName);
            httpProxyCall.doConnectionTest(testData);
        } catch (ConnectionTestException ex) {
            // Rethrown unchanged so it is not wrapped twice. Every other exception, such as a
            // failed service lookup, becomes a ConnectionTestException.
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }
}
