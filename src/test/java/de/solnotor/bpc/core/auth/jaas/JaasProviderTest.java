/*
 * Runs the JAAS identity provider of the running program against the karaf realm, whose users live
 * in etc/users.properties. A single test walks through the session lifecycle (check, move to
 * another tenant, logout, expiry) and then password handling: a change that needs the old
 * password, and the replacement of default passwords. It changes the provider's expiration and the
 * users file, and puts both back in a finally block.
 */
package de.solnotor.bpc.core.auth.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The identity provider's own calls on the realm karaf (etc/users.properties).
 */
class JaasProviderTest {

    private static final Path USERS_FILE = Path.of("etc", "users.properties");

    @Test
    void keepsSessionsAndChangesPasswordsOnThePropertiesRealm() throws Exception {
        // The shipped content is kept so the finally block can write the file back after the
        // password changes below.
        byte[] shippedUsers = Files.readAllBytes(USERS_FILE);
        JaasProvider provider = (JaasProvider) TestProgram.identityProvider();
        try {
            UserSession session = provider.login("", "admin", "admin");
            // With an unchanged session the check returns the very same object.
            assertSame(session, provider.checkSession(session, 0));
            UserSession moved = provider.updateSession(session, "other-tenant");
            // Updating gives a new session object, and the old one no longer passes the check.
            assertNull(provider.checkSession(session, 0));
            assertEquals("other-tenant", ((JaasSession) moved).getBpcCallbackHandler().getTenant());
            assertTrue(moved.hasRole("IDENTITY_MANAGER_ADMIN"));
            provider.logout(moved.getSessionId());
            assertNull(provider.checkSession(moved, 0));

            // With zero minutes a session expires as soon as it is made.
            provider.setSessionExpirationInMinutes(0);
            UserSession expired = provider.login("", "admin", "admin");
            provider.setSessionExpirationInMinutes(30);
            // Setting 30 minutes again before the check does not bring the session back, so its
            // expiry is fixed at login.
            assertNull(provider.checkSession(expired, 0));

            assertTrue(provider.canUpdateUserPasswords());
            IdentityProviderException refused = assertThrows(IdentityProviderException.class,
                    () -> provider.updateUserPassword("user", "wrong", "changed-password"));
            assertEquals(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, refused.getErrorCode());
            provider.updateUserPassword("user", "user", "changed-password");
            provider.login("", "user", "changed-password");

            // After this, admin's default password no longer logs in, while user keeps the
            // password it was already changed to.
            provider.replaceDefaultPasswordsOfShippedUsers("admin", List.of("admin", "user"));
            assertEquals(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED,
                    assertThrows(IdentityProviderException.class, () -> provider.login("", "admin", "admin")).getErrorCode());
            provider.login("", "user", "changed-password");
        } finally {
            // Put back even when an assertion fails, so later tests see the shipped users and
            // expiration.
            provider.setSessionExpirationInMinutes(30);
            Files.write(USERS_FILE, shippedUsers);
        }
    }
}
