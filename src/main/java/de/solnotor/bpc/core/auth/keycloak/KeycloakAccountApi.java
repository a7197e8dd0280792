/*
 * Updates the current user's own Keycloak account through the account endpoint with the session's
 * credentials: it reads the account, checks that it belongs to the given user, merges the new
 * attributes into the existing ones and writes the whole account back.
 */
package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calls of the Keycloak account API, which acts on the account of the session's own user and needs
 * no admin roles.
 */
public class KeycloakAccountApi {

    private static final Logger LOGGER = LogManager.getLogger(KeycloakAccountApi.class);

    /**
     * Sets the given attributes of the session's own account, keeping its other attributes and its
     * profile fields.
     *
     * @param userId the user name, which must be the one of the session's account.
     */
    @SuppressWarnings("unchecked")
    public static void updateUserAttributes(String oidcDiscoveryUrl,
                                            UserSession userSession,
                                            String userId,
                                            Map<String, Object> userAttributes) throws KeycloakException,
                                                                                       IOException,
                                                                                       ExecutionException,
                                                                                       InterruptedException,
                                                                                       RestWebServiceClientInitException,
                                                                                       TimeoutException {
        LOGGER.info("updateUserAttributes oidcDiscoveryUrl={}, userSession={}, userId={}, userAttributes={}",
                    oidcDiscoveryUrl, userSession, userId, userAttributes);
        // Keeps the discovery URL up to /realms/ and appends the realm and /account, e.g.
        // <base>/realms/x/... with realm x gives <base>/realms/x/account; a URL without /realms/
        // makes indexOf return -1 and substring throw.
        String accountUrl = oidcDiscoveryUrl.substring(0, oidcDiscoveryUrl.indexOf("/realms/"))
                + "/realms/" + KeycloakApi.getRealmFromOidcDiscoveryUrl(oidcDiscoveryUrl) + "/account";
        Map<String, Object> account = KeycloakApi.doGetRequestAsDto(userSession, accountUrl, null, Map.class);
        // Case-insensitive check against the account's username; a missing username compares as
        // the text "null" and is refused with IDENTITY_PROVIDER_FORBIDDEN.
        if (!userId.equalsIgnoreCase(String.valueOf(account.get("username")))) {
            throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN, "CORE_ERROR_IDENTITY_PROVIDER_API_FORBIDDEN", MapUtil.mapOf("url", accountUrl));
        }
        // Starts from a copy of the current attributes, or an empty map, so attributes absent from
        // the update survive; same-named keys are overwritten.
        Map<String, Object> attributes = account.get("attributes") instanceof Map<?, ?> current
                ? new HashMap<>((Map<String, Object>) current) : new HashMap<>();
        attributes.putAll(userAttributes);
        account.put("attributes", attributes);
        // The profile metadata returned by the GET is left out of the account posted back.
        account.remove("userProfileMetadata");
        KeycloakApi.doPostRequest(userSession, accountUrl, null, account);
    }
}
