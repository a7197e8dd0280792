/*
 * Runs the /im endpoints and KeycloakIdentityProvider methods against a live Keycloak realm,
 * reusing call from the JAAS test for every HTTP request. Before all tests the identity provider
 * setting switches to keycloak, and the helper waits until the program has built that provider.
 * After all tests it switches back to the karaf JAAS provider. Tests that flip one provider
 * setting restore it in finally, because all tests share the one provider. Most tests first delete
 * what an earlier run may have left, then create and remove their own groups, roles, users and
 * rights. They also rely on users and groups such as imadmin, alice, Sales and Sales-North that
 * the realm already holds.
 */
package de.solnotor.bpc.core.resource;

import static de.solnotor.bpc.core.resource.IdentityManagementEndpointTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.auth.keycloak.KeycloakAdminApi;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Identity provider keycloak against the Keycloak of servers/keycloak/start.sh (realm bpc).
 */
class KeycloakIdentityManagementTest {

    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String JSON = "application/json";

    /**
     * Switches the identity provider connection to the given kind and waits until the core module
     * has built a provider of the given class.
     */
    static IdentityProvider useIdentityProvider(String kind, Class<?> providerClass) throws Exception {
        // Stored without validation, and the loop polls up to 300 times at 100 ms, about 30
        // seconds. The loop accepts any instance of providerClass, but assertSame demands that
        // exact class, so a subclass would fail here.
        updateIdentityProviderSetting(IdentityProviderConfiguration.IDENTITY_PROVIDER, "text", kind, false);
        for (int i = 0; i < 300 && !providerClass.isInstance(TestProgram.identityProvider()); i++) {
            Thread.sleep(100);
        }
        assertSame(providerClass, TestProgram.identityProvider().getClass());
        return TestProgram.identityProvider();
    }

    /**
     * Stores a setting of the identity provider connection, after the validators when validate is true.
     */
    static void updateIdentityProviderSetting(String name, String type, Object value, boolean validate) throws Exception {
        ((ModuleManagerImpl) TestProgram.service(ModuleManager.class)).updateSettings(List.of(new SimpleSettingImpl(
                BackendConnectionsModule.MODULE_ID, CoreModule.IDENTITY_PROVIDER_INSTANCE_ID, IdentityProviderInstanceType.NAME,
                name, type, value)), validate);
    }

    /**
     * Builds an HttpServletRequest through a dynamic proxy. getRequestURL returns the given URL
     * and every other method returns null, so a method with a primitive result would throw on
     * unboxing.
     */
    static HttpServletRequest requestTo(String url) {
        return (HttpServletRequest) Proxy.newProxyInstance(KeycloakIdentityManagementTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getRequestURL".equals(method.getName()) ? new StringBuffer(url) : null);
    }

    /**
     * The session cookie of a login on /im/users, which answers 200 for identity admins and 403 for
     * other users.
     */
    static String login(String user, String password) throws Exception {
        // Only the cookie is asserted, not the status, so one helper serves admins and plain
        // users; a failed login fails on assertNotNull.
        IdentityManagementEndpointTest.Answer answer = call("GET", "/im/users?username=" + user + "&password=" + password, null, null, null);
        assertNotNull(answer.cookie(), answer.body());
        return answer.cookie();
    }

    @BeforeAll
    static void useKeycloak() throws Exception {
        // Every test needs the keycloak provider, so the switch happens once for the class.
        useIdentityProvider("keycloak", KeycloakIdentityProvider.class);
    }

    @AfterAll
    static void useKaraf() throws Exception {
        // Leaves the program on the karaf JAAS provider for test classes that run later.
        useIdentityProvider(JaasProvider.KARAF, JaasProvider.class);
    }

    @Test
    void validatorAcceptsTheShippedConfigurationAndRefusesADiscoveryUrlThatDoesNotAnswer() throws Exception {
        // With validation on, keycloak as the provider must be accepted with the connection
        // settings already in place.
        updateIdentityProviderSetting(IdentityProviderConfiguration.IDENTITY_PROVIDER, "text", "keycloak", true);
        // Nothing is expected to answer on port 1 of the loopback address, so the discovery check
        // cannot succeed and the setting is refused.
        SettingException refused = assertThrows(SettingException.class, () -> updateIdentityProviderSetting(
                IdentityProviderConfiguration.OIDC_METADATA_DISCOVERY_URI, "text", "http://127.0.0.1:1/realms/bpc/.well-known/openid-configuration", true));
        assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, refused.getErrorCode());
        try {
            // A redirect setting given as a pattern list with no URI must be refused. The finally
            // block writes the plain redirect back without validation, even when the assertion
            // fails.
            SettingException noUri = assertThrows(SettingException.class, () -> updateIdentityProviderSetting(
                    IdentityProviderConfiguration.OIDC_POST_AUTHENTICATION_REDIRECT_URI, "json", List.of(Map.of("pattern", ".*")), true));
            assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, noUri.getErrorCode());
        } finally {
            updateIdentityProviderSetting(IdentityProviderConfiguration.OIDC_POST_AUTHENTICATION_REDIRECT_URI, "text", "http://127.0.0.1:8181/cxf/bpc", false);
        }
        // A login afterwards shows the provider still works after the refused updates.
        assertEquals(200, call("GET", "/im/users", login("imadmin", "imadmin"), null, null).status());
    }

    @Test
    void logsInWithNameAndPasswordAndKeepsTheSession() throws Exception {
        String admin = login("imadmin", "imadmin");
        assertEquals(200, call("GET", "/im/users", admin, null, null).status());
        // A wrong password and the name robot both give 401. alice logs in but is refused with
        // 403.
        assertEquals(401, call("GET", "/im/users?username=imadmin&password=wrong", null, null, null).status());
        assertEquals(401, call("GET", "/im/users?username=robot&password=robot", null, null, null).status());
        assertEquals(403, call("GET", "/im/users", login("alice", "alice"), null, null).status());
    }

    @Test
    void managesUsers() throws Exception {
        String admin = login("imadmin", "imadmin");
        call("DELETE", "/im/users/kc-user", admin, null, null); // left by an earlier run against the same Keycloak
        assertTrue(call("GET", "/im/users", admin, null, null).body().contains("\"alice\""));
        assertEquals(200, call("POST", "/im/users", admin, JSON,
                "{\"id\":\"kc-user\",\"password\":\"Secret-123\",\"firstName\":\"Kim\",\"lastName\":\"Test\",\"email\":\"kim@example.org\"}").status());
        assertEquals(200, call("PUT", "/im/users/kc-user", admin, JSON,
                "{\"firstName\":\"Kira\",\"lastName\":\"Test\",\"email\":\"kira@example.org\"}").status());
        assertTrue(call("GET", "/im/users/kc-user", admin, null, null).body().contains("kira@example.org"));
        // The new password is proven by a login that must return a cookie.
        assertEquals(200, call("PATCH", "/im/users/kc-user", admin, FORM, "password=Other-456").status());
        login("kc-user", "Other-456");
        assertEquals(200, call("DELETE", "/im/users/kc-user", admin, null, null).status());
        assertEquals(404, call("GET", "/im/users/kc-user", admin, null, null).status());
    }

    @Test
    void managesGroupsAsOrganisations() throws Exception {
        String admin = login("imadmin", "imadmin");
        // The status is not checked, so this passes whether or not a previous run left kc-team
        // behind.
        call("DELETE", "/im/organisations/kc-team", admin, null, null);
        assertTrue(call("GET", "/im/organisations", admin, null, null).body().contains("\"Sales-North\""));
        String tree = call("GET", "/im/organisations?detailedInfo=true", admin, null, null).body();
        // With detailedInfo the reply must hold Sales before Sales-North in its text; (?s) lets .*
        // cross line breaks.
        assertTrue(tree.matches("(?s).*\"Sales\".*\"Sales-North\".*"), tree);
        // The form field parentOrg places the new group under the existing Sales group.
        assertEquals(200, call("POST", "/im/organisations/kc-team", admin, FORM, "parentOrg=Sales").status());
        assertTrue(call("GET", "/im/organisations?detailedInfo=true", admin, null, null).body().contains("kc-team"));
        assertTrue(call("GET", "/im/organisations/Sales-North/users", admin, null, null).body().contains("\"alice\""));
        assertEquals(200, call("DELETE", "/im/organisations/kc-team", admin, null, null).status());
        assertFalse(call("GET", "/im/organisations", admin, null, null).body().contains("kc-team"));
        // The member list of an unknown group answers 404.
        assertEquals(404, call("GET", "/im/organisations/kc-none/users", admin, null, null).status());
    }

    @Test
    void showsOnlyBpcGroupsWhenAsked() throws Exception {
        String admin = login("imadmin", "imadmin");
        // While all groups are shown, Archive-Old is listed. With the flag on, no name containing
        // Archive may appear, and Archive's member list answers 404.
        assertTrue(call("GET", "/im/organisations", admin, null, null).body().contains("\"Archive-Old\""));
        updateIdentityProviderSetting(IdentityProviderConfiguration.KEYCLOAK_SHOW_ONLY_BPC_GROUPS, "boolean", true, false);
        try {
            IdentityManagementEndpointTest.Answer organisations = call("GET", "/im/organisations", admin, null, null);
            assertTrue(organisations.body().contains("\"Sales-North\"") && !organisations.body().contains("Archive"), organisations.body());
            assertEquals(404, call("GET", "/im/organisations/Archive/users", admin, null, null).status());
        } finally {
            // Written back in finally without validation, so the flag is off again even when an
            // assertion fails.
            updateIdentityProviderSetting(IdentityProviderConfiguration.KEYCLOAK_SHOW_ONLY_BPC_GROUPS, "boolean", false, false);
        }
    }

    @Test
    void managesRealmAndClientRoles() throws Exception {
        String admin = login("imadmin", "imadmin");
        call("DELETE", "/im/roles/kc-role", admin, null, null);
        assertEquals(200, call("POST", "/im/roles/kc-role", admin, null, null).status());
        // A second create of the same name answers 409.
        assertEquals(409, call("POST", "/im/roles/kc-role", admin, null, null).status());
        // bpc-client-role is mapped into kc-role. Once kc-role is given to imadmin,
        // bpc-client-role must show among imadmin's roles.
        assertEquals(200, call("POST", "/im/roles/kc-role/mapped-roles/bpc-client-role", admin, null, null).status());
        assertTrue(call("GET", "/im/roles/kc-role/mapped-roles", admin, null, null).body().contains("bpc-client-role"));
        assertEquals(200, call("POST", "/im/users/imadmin/roles", admin, JSON, "{\"id\":\"kc-role\"}").status());
        assertTrue(call("GET", "/im/roles/kc-role/users", admin, null, null).body().contains("\"imadmin\""));
        assertTrue(call("GET", "/im/users/imadmin/roles", admin, null, null).body().contains("bpc-client-role"));
        // alice is expected to hold bpc-client-role through the realm's own setup.
        assertTrue(call("GET", "/im/roles/bpc-client-role/users", admin, null, null).body().contains("\"alice\""));
        // The role is mapped onto Sales and unmapped again, leaving the group as it was before the
        // role is deleted.
        assertEquals(200, call("POST", "/im/organisations/Sales/mapped-roles/kc-role", admin, null, null).status());
        assertTrue(call("GET", "/im/organisations/Sales/mapped-roles", admin, null, null).body().contains("kc-role"));
        assertEquals(200, call("DELETE", "/im/organisations/Sales/mapped-roles/kc-role", admin, null, null).status());
        assertEquals(200, call("DELETE", "/im/roles/kc-role", admin, null, null).status());
        assertFalse(call("GET", "/im/roles", admin, null, null).body().contains("kc-role"));
        // After deletion the role's member list answers 404.
        assertEquals(404, call("GET", "/im/roles/kc-role/users", admin, null, null).status());
    }

    @Test
    void listsClientRolesForAnApiKeySessionWithoutRequest() throws Exception {
        // An API key session with only the role bpcadmin. Its sensitive data map is mutable, so
        // code that stores into it does not fail.
        UserSession apiKey = new APIKeySession() {
            private final Map<String, Object> sensitiveData = new HashMap<>();
            @Override public String getSessionId() { return "api-key"; }
            @Override public String getLoginName() { return "api-key"; }
            @Override public String getFirstName() { return null; }
            @Override public String getLastName() { return null; }
            @Override public String getEmail() { return null; }
            @Override public Date getExpirationDate() { return null; }
            @Override public Set<Organisation> getOrganisations() { return Set.of(); }
            @Override public Set<Role> getRoles() { return Set.of(new Role("bpcadmin")); }
            @Override public Set<Right> getRights() { return Set.of(); }
            @Override public Map<String, Object> getSensitiveCustomData() { return sensitiveData; }
            @Override public void destroy() { }
        };
        // Asked with a null request, the provider must still return the session's bpcadmin
        // together with the client role bpc-client-role.
        Set<Role> roles = ((KeycloakIdentityProvider) TestProgram.identityProvider()).getRoles(apiKey, null);
        assertTrue(roles.contains(new Role("bpcadmin")) && roles.contains(new Role("bpc-client-role")), roles.toString());
    }

    @Test
    void createsClientRolesWhenRealmRolesAreNotWanted() throws Exception {
        // With realm roles switched off, POST /im/roles must create a client role of bpc-core,
        // which the admin API query below lists.
        updateIdentityProviderSetting(IdentityProviderConfiguration.KEYCLOAK_ADD_ROLES_AS_REALM_ROLES, "boolean", false, false);
        try {
            String admin = login("imadmin", "imadmin");
            call("DELETE", "/im/roles/kc-client-role", admin, null, null);
            assertEquals(200, call("POST", "/im/roles/kc-client-role", admin, null, null).status());
            // A direct provider login gives the session whose tokens the KeycloakAdminApi query
            // uses.
            UserSession session = TestProgram.identityProvider().login("", "imadmin", "imadmin");
            assertTrue(KeycloakAdminApi.getClientRoles("http://127.0.0.1:8180/realms/bpc/.well-known/openid-configuration", session, "bpc-core")
                    .stream().anyMatch(role -> role.name().equals("kc-client-role")));
            assertEquals(200, call("POST", "/im/users/alice/roles", admin, JSON, "{\"id\":\"kc-client-role\"}").status());
            assertTrue(call("GET", "/im/roles/kc-client-role/users", admin, null, null).body().contains("\"alice\""));
            assertEquals(200, call("DELETE", "/im/roles/kc-client-role", admin, null, null).status());
            assertFalse(call("GET", "/im/roles", admin, null, null).body().contains("kc-client-role"));
        } finally {
            // Restores realm roles as the default for the other tests, even when an assertion
            // fails.
            updateIdentityProviderSetting(IdentityProviderConfiguration.KEYCLOAK_ADD_ROLES_AS_REALM_ROLES, "boolean", true, false);
        }
    }

    @Test
    void keepsRightsThroughTheMappings() throws Exception {
        String admin = login("imadmin", "imadmin");
        // A right added to alice must show both in her rights and in the right's member list.
        assertEquals(200, call("POST", "/im/users/alice/rights", admin, JSON, "{\"id\":\"KC_RIGHT\"}").status());
        assertTrue(call("GET", "/im/users/alice/rights", admin, null, null).body().contains("KC_RIGHT"));
        assertTrue(call("GET", "/im/rights/KC_RIGHT/users", admin, null, null).body().contains("\"alice\""));
        // Deleting the right by name removes it from the listing, which also leaves nothing behind
        // for the next run.
        assertEquals(200, call("DELETE", "/im/rights/KC_RIGHT", admin, null, null).status());
        assertFalse(call("GET", "/im/rights", admin, null, null).body().contains("KC_RIGHT"));
    }

    @Test
    void impersonatesUpdatesTheLanguageAndRefreshesAndEndsSessions() throws Exception {
        KeycloakIdentityProvider keycloak = (KeycloakIdentityProvider) TestProgram.identityProvider();
        HttpServletRequest request = requestTo(TestProgram.restBase() + "/im/users");
        UserSession admin = keycloak.login("", "imadmin", "imadmin");

        // The impersonated session is alice's own, and its access token is used below against the
        // realm's account endpoint.
        UserSession alice = keycloak.impersonateUser(admin, request, "alice");
        assertEquals("alice", alice.getLoginName());
        // After updateUserLanguage, the account endpoint must return the locale attribute as the
        // one-element list ["de"].
        keycloak.updateUserLanguage(alice, request, "alice", "de");
        HttpResponse<String> account = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8180/realms/bpc/account"))
                .header("Authorization", "Bearer " + alice.getSensitiveCustomData().get("oidc.accessToken")).header("Accept", JSON).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(account.body().matches("(?s).*\"locale\":\\[\"de\"\\].*"), account.body());

        // The realm's authorization endpoint with kc_action=UPDATE_PASSWORD. The scope is
        // form-encoded, so its space becomes +.
        assertEquals("http://127.0.0.1:8180/realms/bpc/protocol/openid-connect/auth?client_id=bpc-core&response_type=code&scope=openid+profile&kc_action=UPDATE_PASSWORD",
                keycloak.getUpdatePasswordUrl(request.getRequestURL().toString()));

        Object accessToken = admin.getSensitiveCustomData().get("oidc.accessToken");
        // Setting the expiry to now makes the access token due. checkSession(admin, 0) must then
        // refresh it in place: the same session object comes back holding a different token.
        admin.getSensitiveCustomData().put("oidc.accessTokenExpiresAt", System.currentTimeMillis());
        assertSame(admin, keycloak.checkSession(admin, 0));
        assertNotEquals(accessToken, admin.getSensitiveCustomData().get("oidc.accessToken"));

        Object refreshToken = admin.getSensitiveCustomData().get("oidc.refreshToken");
        // After logout checkSession returns null. The refresh token kept from before must then be
        // refused by the token endpoint with 400, which shows the session also ended in Keycloak.
        keycloak.logout(admin.getSessionId());
        assertNull(keycloak.checkSession(admin, 0));
        HttpResponse<String> refresh = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8180/realms/bpc/protocol/openid-connect/token")).header("Content-Type", FORM)
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=refresh_token&client_id=bpc-core&client_secret=bpc-core-secret&refresh_token=" + refreshToken))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, refresh.statusCode(), refresh.body());
    }
}
