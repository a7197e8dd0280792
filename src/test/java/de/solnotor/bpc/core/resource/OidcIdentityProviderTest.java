/*
 * Tests the identity-management endpoint against a real OIDC server, logging in two ways: with a
 * username and password in the query, and with an authorization code that the test gets by driving
 * the server's browser login with PKCE. Before all tests, the program's identity provider is
 * switched to the OIDC one. After all tests it is switched back to the Karaf JAAS provider,
 * because the switch is global and would otherwise reach test classes that run later. A successful
 * login always answers 503 and sets a session cookie, while missing or wrong credentials answer
 * 401.
 */
package de.solnotor.bpc.core.resource;

import static de.solnotor.bpc.core.resource.IdentityManagementEndpointTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.core.auth.jaas.JaasProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Identity provider oidc against the realm bpc of servers/keycloak/start.sh.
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
        // The credentials travel in the query of a request without a cookie. A 503 rather than a
        // 401 shows that authentication passed and that only the users call itself was answered
        // with 503.
        IdentityManagementEndpointTest.Answer login = call("GET", "/im/users?username=imadmin&password=imadmin", null, null, null);
        assertEquals(503, login.status(), login.body());
        assertNotNull(login.cookie());
        // Only the cookie is sent here, with no credentials, and the answer is the same 503, so
        // the login session was kept.
        assertEquals(503, call("GET", "/im/users", login.cookie(), null, null).status());
        assertEquals(401, call("GET", "/im/users", null, null, null).status());
        assertEquals(401, call("GET", "/im/users?username=imadmin&password=wrong", null, null, null).status());
    }

    @Test
    void logsInWithAnAuthorizationCodeAndItsPkceVerifier() throws Exception {
        // Two UUIDs joined by a hyphen give 36 + 1 + 36 = 73 characters of hex digits and hyphens,
        // which lies inside the 43 to 128 unreserved characters that PKCE allows.
        String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();
        // S256 challenge: the Base64url encoding, without padding, of the SHA-256 digest of the
        // verifier. The 32-byte digest always encodes to 43 characters.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        HttpClient browser = HttpClient.newHttpClient();
        HttpResponse<String> loginPage = browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8180/realms/bpc/protocol/openid-connect/auth"
                + "?client_id=bpc-core&response_type=code&scope=openid&redirect_uri=" + URLEncoder.encode("http://127.0.0.1:8181/cxf/bpc", StandardCharsets.UTF_8)
                + "&code_challenge_method=S256&code_challenge=" + challenge)).build(), HttpResponse.BodyHandlers.ofString());
        // Takes the login form's action URL from the HTML page. Its HTML-escaped "&amp;" is turned
        // back into "&" before the URL is posted to.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(loginPage.body());
        assertTrue(action.find(), loginPage.body());
        // Keycloak's login cookies are marked secure, which a cookie manager keeps from plain HTTP.
        String cookies = String.join("; ", loginPage.headers().allValues("Set-Cookie").stream().map(cookie -> cookie.split(";")[0]).toList());
        // A new HttpClient does not follow redirects by default, so this response is the redirect
        // to the redirect_uri itself, not the page it points to.
        HttpResponse<String> redirect = browser.send(HttpRequest.newBuilder(URI.create(action.group(1).replace("&amp;", "&")))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", cookies)
                .POST(HttpRequest.BodyPublishers.ofString("username=imadmin&password=imadmin")).build(), HttpResponse.BodyHandlers.ofString());
        // Takes the code parameter out of the Location header: "...?state=s&code=abc&x=1" gives
        // "abc". When there is no Location, for instance because the login page is shown again
        // after a failed login, the assertion fails and shows the page body.
        String code = redirect.headers().firstValue("Location").orElseThrow(() -> new AssertionError(redirect.body())).replaceFirst(".*[?&]code=([^&]+).*", "$1");

        // The program exchanges the code together with the original verifier. The test expects the
        // same 503 and session cookie as a password login.
        IdentityManagementEndpointTest.Answer login = call("GET", "/im/users?code=" + code + "&code_verifier=" + verifier, null, null, null);
        assertEquals(503, login.status(), login.body());
        assertNotNull(login.cookie());
    }
}
