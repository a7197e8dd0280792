/*
 * Drives the /im REST endpoints end to end through the running program, once for each JAAS realm.
 * Each run switches the identity provider settings and logs in with name and password query
 * parameters to get a session cookie. It then creates, edits, maps, unmaps and deletes one freshly
 * named user, checking status codes and response bodies along the way. Every request goes through
 * call, which sends the cookie and reads it back from Set-Cookie. The users file is read before
 * all runs and written back after them, together with a return to karaf, so whatever the runs
 * write there is undone. Finally the audit index is searched for the actions the run must have
 * logged.
 */
package de.solnotor.bpc.core.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Identity management over REST at /im, as an identity admin and as a plain user, on each JAAS
 * realm: karaf (etc/users.properties), and jdbc on PostgreSQL and on MariaDB (tables of
 * src/main/resources/jdbc-realm loaded by .ci/run).
 */
class IdentityManagementEndpointTest {

    /**
     * Relative to the working directory, so the tests must run from the directory that holds the
     * program's etc folder.
     */
    private static final Path USERS_FILE = Path.of("etc", "users.properties");
    /**
     * One client serves all requests and is given no cookie handler, so a session travels only
     * through the cookie argument of call.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Bytes of the users file as found before any test, written back by restoreUsersFileAndRealm.
     */
    private static byte[] shippedUsers;

    /**
     * One HTTP reply: the status, the body as text, and the session id taken from Set-Cookie, or
     * null when the reply sets no cookie.
     */
    record Answer(int status, String body, String cookie) {
    }

    @BeforeAll
    static void keepUsersFile() throws Exception {
        shippedUsers = Files.readAllBytes(USERS_FILE);
    }

    @AfterAll
    static void restoreUsersFileAndRealm() throws Exception {
        Files.write(USERS_FILE, shippedUsers);
        // Switches back to karaf with no data source, so later test classes do not stay on a jdbc
        // realm.
        useRealm("karaf", "");
    }

    /**
     * A null body sends none, and a null cookie or content type leaves that header out; the cookie
     * goes out under the same name whose value is read back from Set-Cookie.
     */
    static Answer call(String method, String path, String cookie, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestProgram.restBase() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            request.header("Cookie", "BPC_J_S=" + cookie);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Only the first Set-Cookie header is read. The regex keeps the text between the cookie
        // name and the first semicolon, so 'BPC_J_S=abc; Path=/' gives 'abc'. A header for another
        // cookie does not match, and replaceFirst then returns it unchanged.
        String setCookie = response.headers().firstValue("Set-Cookie").orElse(null);
        return new Answer(response.statusCode(), response.body(),
                setCookie == null ? null : setCookie.replaceFirst("^BPC_J_S=([^;]*).*$", "$1"));
    }

    static Answer json(String method, String path, String cookie, String body) throws Exception {
        return call(method, path, cookie, "application/json", body);
    }

    /**
     * Name and password go unencoded into the query of GET /im/organisations, so they must not
     * hold characters such as & or spaces.
     */
    static Answer loginAnswer(String user, String password) throws Exception {
        return call("GET", "/im/organisations?username=" + user + "&password=" + password, null, null, null);
    }

    /**
     * Fails the test unless the login answers 200 with a cookie, and returns that cookie for later
     * calls.
     */
    static String login(String user, String password) throws Exception {
        Answer answer = loginAnswer(user, password);
        assertEquals(200, answer.status(), answer.body());
        assertNotNull(answer.cookie());
        return answer.cookie();
    }

    static void assertOk(Answer answer) {
        assertEquals(200, answer.status(), answer.body());
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, until the program's provider is a
     * JaasProvider whose login context id equals the realm. When the wait runs out it returns
     * without failing.
     */
    static void useRealm(String realm, String dataSource) throws Exception {
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        Map<String, Setting> settings = ((AbstractModule) moduleManager.getModuleById("backendconnection"))
                .getModuleInstanceById(CoreModule.IDENTITY_PROVIDER_INSTANCE_ID).getConfiguration().getSettings();
        // Both settings go in one call, with true so that the validators run first, as the
        // Keycloak test's helper describes.
        moduleManager.updateSettings(List.of(
                new SimpleSettingImpl(settings.get("identityProvider_jdbc_dataSource"), dataSource),
                new SimpleSettingImpl(settings.get("identityProvider"), realm)), true);
        for (int i = 0; i < 100 && !(TestProgram.identityProvider() instanceof JaasProvider provider
                && provider.getLoginContextId().equals(realm)); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A data source of that name on the machine's database, with an identity admin and a plain user.
     */
    static void prepareJdbcRealm(String dataSource, String url, String user) throws Exception {
        Hashtable<String, Object> properties = new Hashtable<>(Map.of("dataSourceName", dataSource, "url", url, "user", user, "password", ""));
        TestProgram.service(ConfigurationAdmin.class).getConfiguration("org.ops4j.datasource-" + dataSource, null).update(properties);
        try (Connection connection = TestProgram.service(DatabaseManager.class).getDataSource(dataSource).getConnection();
             Statement statement = connection.createStatement()) {
            // Role and group rows go before the user rows they name, and every run then starts
            // from exactly two users.
            statement.executeUpdate("DELETE FROM jaas_user_roles");
            statement.executeUpdate("DELETE FROM jaas_user_groups");
            statement.executeUpdate("DELETE FROM jaas_users");
            // admin gets IDENTITY_MANAGER_ADMIN and user gets bpcuser; the test expects these to
            // answer 200 and 403 on /im/users.
            statement.executeUpdate("INSERT INTO jaas_users (username, password) VALUES ('admin', 'admin'), ('user', 'user')");
            statement.executeUpdate("INSERT INTO jaas_user_roles (username, role) VALUES ('admin', 'IDENTITY_MANAGER_ADMIN'), ('user', 'bpcuser')");
        }
    }

    /**
     * Refreshes the audit index first so that entries written just before are visible to search.
     * It then collects the action field of up to 1000 entries stamped at or after start. An entry
     * without an action adds the string "null" through String.valueOf.
     */
    static Set<String> auditActionsSince(Instant start) throws Exception {
        var client = TestProgram.service(OpenSearchService.class).getClient();
        client.indices().refresh(new RefreshRequest(SystemAuditLog.AUDITLOG_INDEX), RequestOptions.DEFAULT);
        Set<String> actions = new HashSet<>();
        for (SearchHit hit : client.search(new SearchRequest(SystemAuditLog.AUDITLOG_INDEX).source(new SearchSourceBuilder()
                .query(QueryBuilders.rangeQuery("timestamp").gte(start.toString())).size(1000)), RequestOptions.DEFAULT).getHits().getHits()) {
            actions.add(String.valueOf(hit.getSourceAsMap().get("action")));
        }
        return actions;
    }

    /**
     * Each CSV row gives realm, data source, JDBC URL and database user. Empty fields arrive as
     * null, so the karaf row skips the JDBC preparation.
     */
    @SuppressWarnings("unchecked")
    @ParameterizedTest
    @CsvSource({"karaf,,,", "jdbc,idp_postgresql,jdbc:postgresql://127.0.0.1:5432/test,postgres",
            "jdbc,idp_mariadb,jdbc:mariadb://127.0.0.1:3306/test,root"})
    void managesIdentitiesOverRest(String realm, String dataSource, String url, String dbUser) throws Exception {
        // Taken before any change, so the audit search at the end covers this run's entries.
        Instant start = Instant.now();
        TestProgram.identityProvider();
        if (dataSource != null) {
            prepareJdbcRealm(dataSource, url, dbUser);
        }
        // A null data source becomes an empty string for the setting.
        useRealm(realm, dataSource == null ? "" : dataSource);
        // Built from the nanosecond clock, for example u123456789, so a rerun against the same
        // database or users file does not collide with a user left behind.
        String id = "u" + System.nanoTime();

        // Without a cookie the list answers 401, and a wrong password gives 401 with no session.
        assertEquals(401, call("GET", "/im/users", null, null, null).status());
        assertEquals(401, loginAnswer("admin", "wrong").status());
        String admin = login("admin", "admin");
        Answer users = call("GET", "/im/users", admin, null, null);
        assertOk(users);
        assertTrue(users.body().contains("\"admin\""), users.body());
        // user holds only bpcuser, so it logs in but is refused with 403.
        assertEquals(403, call("GET", "/im/users", login("user", "user"), null, null).status());

        // A five-character password is refused with 400, so no user exists yet when the next POST
        // creates one with the same id.
        assertEquals(400, json("POST", "/im/users", admin, "{\"id\":\"" + id + "\",\"password\":\"short\"}").status());
        assertOk(json("POST", "/im/users", admin, "{\"id\":\"" + id + "\",\"password\":\"first-password\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"ann@example.org\"}"));
        Answer update = json("PUT", "/im/users/" + id, admin, "{\"firstName\":\"Anna\",\"lastName\":\"Lee\",\"email\":\"anna@example.org\"}");
        // the properties realm holds no names
        assertEquals(realm.equals("karaf") ? 503 : 200, update.status(), update.body());
        // The password change is a form post. Afterwards the old password must fail, and the new
        // one must give a session that still lacks the admin right.
        assertOk(call("PATCH", "/im/users/" + id, admin, "application/x-www-form-urlencoded", "password=second-password"));
        assertEquals(401, loginAnswer(id, "first-password").status());
        String newUser = login(id, "second-password");
        assertEquals(403, call("GET", "/im/users", newUser, null, null).status());

        // acme, auditor and the right are assigned here. They are read back below through the
        // user, through each listing and through the mappings setting.
        assertOk(json("POST", "/im/users/" + id + "/organisations", admin, "{\"id\":\"acme\"}"));
        assertOk(json("POST", "/im/users/" + id + "/roles", admin, "{\"id\":\"auditor\"}"));
        assertOk(json("POST", "/im/users/" + id + "/rights", admin, "{\"id\":\"IDENTITY_MANAGER_USERS_READ\"}"));
        Answer read = call("GET", "/im/users/" + id, admin, null, null);
        assertOk(read);
        // bpcuser is expected although it was never assigned, and the includeMappingInfo check
        // below shows it as a default role.
        for (String expected : List.of("\"acme\"", "\"auditor\"", "\"bpcuser\"", "\"IDENTITY_MANAGER_USERS_READ\"")) {
            assertTrue(read.body().contains(expected), read.body());
        }
        // Only the karaf run answered the earlier PUT with 503, so the stored first name is
        // checked only for jdbc.
        if (!realm.equals("karaf")) {
            assertTrue(read.body().contains("\"firstName\":\"Anna\""), read.body());
        }
        for (String listing : List.of("/im/organisations/acme/users", "/im/roles/auditor/users", "/im/rights/IDENTITY_MANAGER_USERS_READ/users")) {
            Answer members = call("GET", listing, admin, null, null);
            // the jdbc realm lists no members of organisations and roles
            boolean listed = realm.equals("karaf") || listing.startsWith("/im/rights");
            // Where a realm cannot list members, the endpoint must answer 503 and the body must
            // not name the user; rights are listed on every realm. For jdbc and
            // /im/roles/auditor/users, listed is false, so 503 is expected.
            assertEquals(listed ? 200 : 503, members.status(), listing + " " + members.body());
            assertEquals(listed, members.body().contains("\"" + id + "\""), listing + " " + members.body());
        }
        for (String listing : List.of("/im/organisations", "/im/roles", "/im/rights")) {
            Answer all = call("GET", listing, admin, null, null);
            // Each listing passes when any one of the three names appears in it.
            assertTrue(all.status() == 200 && all.body().matches(".*\"(acme|auditor|IDENTITY_MANAGER_USERS_READ)\".*"), listing + " " + all.body());
        }
        Answer organisations = call("GET", "/im/users/" + id + "/organisations?includeMappingInfo=true", admin, null, null);
        // Matched as exact JSON text, so the field order and spacing of the serialiser are part of
        // the check.
        assertTrue(organisations.body().contains("{\"name\":\"acme\",\"applicationMapped\":false,\"defaultOrganisation\":false}"), organisations.body());
        Answer roles = call("GET", "/im/users/" + id + "/roles?includeMappingInfo=true", admin, null, null);
        assertTrue(roles.body().contains("{\"name\":\"auditor\",\"idpMapped\":false,\"applicationMapped\":false,\"defaultRole\":false}"), roles.body());
        // bpcuser counts as applicationMapped and default, while the directly added auditor is
        // neither.
        assertTrue(roles.body().contains("{\"name\":\"bpcuser\",\"idpMapped\":false,\"applicationMapped\":true,\"defaultRole\":true}"), roles.body());
        ModuleConfiguration idp = ((AbstractModule) TestProgram.service(ModuleManager.class).getModuleById("backendconnection"))
                .getModuleInstanceById(CoreModule.IDENTITY_PROVIDER_INSTANCE_ID).getConfiguration();
        Setting mappings = idp.getSetting("identityProvider_mappings");
        // A right added to a user shows in the setting's string form under the user's id as
        // '<id>={assignedRights=[IDENTITY_MANAGER_USERS_READ]'.
        assertTrue(String.valueOf(mappings.getValue()).contains(id + "={assignedRights=[IDENTITY_MANAGER_USERS_READ]"), String.valueOf(mappings.getValue()));
        // A copy of the mappings gets a roles entry that gives auditor the right AUDIT_READ,
        // replacing any earlier roles entry. The copy is then stored back as the setting.
        Map<String, Object> roleMapping = new HashMap<>((Map<String, Object>) mappings.getValue());
        roleMapping.put("roles", Map.of("auditor", Map.of("assignedRights", List.of("AUDIT_READ"))));
        idp.updateSetting(new SimpleSettingImpl(mappings, roleMapping), true);
        Answer rights = call("GET", "/im/users/" + id + "/rights?includeMappingInfo=true", admin, null, null);
        assertTrue(rights.body().contains("{\"name\":\"IDENTITY_MANAGER_USERS_READ\",\"applicationMapped\":false}"), rights.body());
        // AUDIT_READ reaches the user through the role mapping, so it is applicationMapped, unlike
        // the right added directly.
        assertTrue(rights.body().contains("{\"name\":\"AUDIT_READ\",\"applicationMapped\":true}"), rights.body());
        // the right reaches the user's next session
        assertOk(call("GET", "/im/users", login(id, "second-password"), null, null));

        assertOk(call("DELETE", "/im/users/" + id + "/organisations/acme", admin, null, null));
        assertOk(call("DELETE", "/im/users/" + id + "/roles/auditor", admin, null, null));
        assertOk(call("DELETE", "/im/users/" + id + "/rights/IDENTITY_MANAGER_USERS_READ", admin, null, null));
        read = call("GET", "/im/users/" + id, admin, null, null);
        // A plain substring check, so any text containing acme, auditor or USERS_READ anywhere in
        // the body fails it.
        assertFalse(read.body().contains("acme") || read.body().contains("auditor") || read.body().contains("USERS_READ"), read.body());
        // the user's emptied entry leaves the mappings
        assertFalse(String.valueOf(idp.getSetting("identityProvider_mappings").getValue()).contains(id), String.valueOf(idp.getSetting("identityProvider_mappings").getValue()));

        // Once the user holds bpcNoFrontend, login by name and password must answer 401.
        assertOk(json("POST", "/im/users/" + id + "/roles", admin, "{\"id\":\"bpcNoFrontend\"}"));
        assertEquals(401, loginAnswer(id, "second-password").status());
        assertOk(call("DELETE", "/im/users/" + id, admin, null, null));
        assertEquals(404, call("GET", "/im/users/" + id, admin, null, null).status());

        // The search runs a second time only to build the failure message.
        assertTrue(auditActionsSince(start).containsAll(List.of("addUser", "updateUserPassword", "addUserOrganisation",
                "addUserRole", "addUserRight", "deleteUserOrganisation", "deleteUserRole", "deleteUserRight", "deleteUser")),
                auditActionsSince(start).toString());
    }
}
