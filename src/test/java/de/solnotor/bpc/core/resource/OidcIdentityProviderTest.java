package de.solnotor.bpc.core.resource;

import static de.solnotor.bpc.core.resource.IdentityManagementEndpointTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Identity provider oidc against the realm bpc of keycloak/start.sh.
 */
class OidcIdentityProviderTest {

    @BeforeAll
    static void useOidc() throws Exception {
        KeycloakIdentityManagementTest.useIdentityProvider(OidcIdentityProvider.CONFIG_KEY, OidcIdentityProvider.class);
    }

    @AfterAll
    static void useKaraf() throws Exception {
        KeycloakIdentityManagementTest.useIdentityProvider(JaasProvider.KARAF, JaasProvider.class);
    }

    @Test
    void logsInKeepsTheSessionAndLeavesIdentityManagementUnsupported() throws Exception {
        IdentityManagementEndpointTest.Answer login = call("GET", "/im/users?username=imadmin&password=imadmin", null, null, null);
        assertEquals(503, login.status(), login.body());
        assertNotNull(login.cookie());
        assertEquals(503, call("GET", "/im/users", login.cookie(), null, null).status());
        assertEquals(401, call("GET", "/im/users", null, null, null).status());
        assertEquals(401, call("GET", "/im/users?username=imadmin&password=wrong", null, null, null).status());
    }
}
