/*
 * Runs a connection test for backend-connection instances of type http_proxy. A caller first asks
 * canBeUsedToPerformConnectionTest whether an instance qualifies, then calls
 * performConnectionTest. That method adds a non-hijackable session id to the test data when a user
 * session is present, builds an HttpProxyCall from the instance and the core cookie name, and
 * hands the test to it. Two trackers created from the bundle context supply the core configuration
 * and the client session manager, and destroy passes this object to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.StringUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class HttpProxyConnectionTester implements ConnectionTester {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyConnectionTester.class);


    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public HttpProxyConnectionTester(BundleContext bundleContext) {
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }


    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }



    @Override
    public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
        LOGGER.info("canBeUsedToPerformConnectionTest moduleInstance=...");

        // Both the parent module id and the instance type are compared case-insensitively, so
        // "BackendConnection" with "HTTP_PROXY" also qualifies, while a null instance yields
        // false.
        if (moduleInstance != null && "backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId())
            && "http_proxy".equalsIgnoreCase(moduleInstance.getInstanceType())) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
        // Every failure in this block reaches the caller as a ConnectionTestException, including a
        // null testData map or a missing tracked service. Exceptions already of that type are
        // rethrown as they are rather than wrapped a second time.
        try {
            final CoreBundleConfiguration coreBundleConfig = coreBundleConfigurationTracker.getService();
            final String cookieName = coreBundleConfig.getCookieName();

            // Runs before the call is built, so the id is already in the map that doConnectionTest
            // receives.
            addNonHijackableSessionIdToTestData(testData);

            final HttpProxyCallConfig config = new HttpProxyCallConfigFromBackendConnection(moduleInstance);

            HttpProxyCall httpProxyCall = new HttpProxyCall(config, cookieName);

            httpProxyCall.doConnectionTest(testData);

        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

    private void addNonHijackableSessionIdToTestData(Map<String, Object> testData) {
        // An existing entry wins, even one whose value is null, because only the presence of the
        // key is checked.
        if (testData.containsKey("___nonHijackableSessionId___")) {
            return;
        }

        final Object userSessionObject = testData.get("___userSession___");
        // A null value, or a value of any other type, leaves testData unchanged.
        if (!(userSessionObject instanceof UserSession userSession)) {
            return;
        }

        // Lookup failures are only logged, so the test still runs without the id. A null or empty
        // id is not stored either.
        try {
            final ClientSessionManager sessionManager = clientSessionManagerTracker.getService();
            final String nonHijackableSessionId = sessionManager.getNonHijackableSessionIdFromSessionId(userSession.getSessionId());
            if (!StringUtil.isNullOrEmpty(nonHijackableSessionId)) {
                testData.put("___nonHijackableSessionId___", nonHijackableSessionId);
            }
        } catch (Exception e) {
            LOGGER.warn("Error while adding ___nonHijackableSessionId___ to testData", e);
        }
    }

}
