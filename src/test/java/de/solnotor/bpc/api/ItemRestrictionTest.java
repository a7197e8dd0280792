/*
 * Checks how a restriction built from a map decides access for a user session. A named user
 * decides alone. Otherwise the session needs one match in every non-empty list of organisations,
 * roles and rights. The sessions are stubs that hold exactly one organisation, one role and one
 * right each.
 */
package de.solnotor.bpc.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.ItemRestrictionFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ItemRestrictionTest {

    @Test
    void userDecidesAloneElseEveryNonEmptyListNeedsOneMatch() {
        UserSession alice = session("alice", "org-a", "reader", "export");
        // The named user is bob and the role is reader. alice has the role, but the user entry
        // still refuses her.
        ItemRestriction byUser = ItemRestrictionFactory.create(Map.of("user", "bob", "roles", List.of("reader")));
        assertFalse(byUser.hasAccess(alice));
        // The reverse case: the user matches, so the unmatched admin role does not count.
        assertTrue(ItemRestrictionFactory.create(Map.of("user", "alice", "roles", List.of("admin"))).hasAccess(alice));

        ItemRestriction byGroups = ItemRestrictionFactory.create(Map.of("organisations", List.of("org-b", "org-a"),
                "roles", List.of("reader"), "rights", List.of("import", "export")));
        // alice matches org-a, reader and export, one entry in each list. org-a being second in
        // its list shows that position does not matter.
        assertTrue(byGroups.hasAccess(alice));
        // carol fails only on the role.
        assertFalse(byGroups.hasAccess(session("carol", "org-a", "writer", "export")));
        // dave fails only on the organisation.
        assertFalse(byGroups.hasAccess(session("dave", "org-c", "reader", "export")));

        // A map with no criteria builds a restriction that reports itself invalid.
        assertFalse(ItemRestrictionFactory.create(Map.of()).isValid());
        assertTrue(byGroups.isValid());
        // A null session is refused rather than raising an exception.
        assertFalse(byGroups.hasAccess(null));
    }

    private static UserSession session(String login, String organisation, String role, String right) {
        // The login doubles as the session id; names, email and expiry are null, and the sensitive
        // data is empty.
        return new UserSession() {
            @Override
            public String getSessionId() {
                return login;
            }

            @Override
            public String getLoginName() {
                return login;
            }

            @Override
            public String getFirstName() {
                return null;
            }

            @Override
            public String getLastName() {
                return null;
            }

            @Override
            public String getEmail() {
                return null;
            }

            @Override
            public Date getExpirationDate() {
                return null;
            }

            @Override
            public Set<Organisation> getOrganisations() {
                // Set.of with one element, so every stub session belongs to exactly one
                // organisation.
                return Set.of(new Organisation(organisation));
            }

            @Override
            public Set<Role> getRoles() {
                return Set.of(new Role(role));
            }

            @Override
            public Set<Right> getRights() {
                return Set.of(new Right(right));
            }

            @Override
            public Map<String, Object> getSensitiveCustomData() {
                return Map.of();
            }

            @Override
            public void destroy() {
            }
        };
    }
}
