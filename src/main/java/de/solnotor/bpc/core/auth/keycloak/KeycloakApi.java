/*
 * Sends authenticated REST calls to a Keycloak admin API and returns the response body as a
 * string, or maps it to DTOs with JsonUtil. Each public-facing helper logs its call and passes an
 * HTTP method and an optional body to callApi, which does the HTTP work. callApi adds the query
 * parameters and sets the session's access token as a Bearer header. It waits at most 60 seconds
 * for a reply and turns any non-2xx status into a KeycloakException. A single static lock lets
 * only one call run at a time across all threads.
 */
package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JacksonJsonProvider;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeycloakApi {

    private static final Logger LOGGER = LogManager.getLogger(KeycloakApi.class);

    // prevent multithreaded Keycloak calls
    private static final Object KEYCLOAK_CALLS_LOCK = new Object();
    
    /**
     * Return the realm name from an OIDC discovery url, e.g. https://example.org/realms/myRealm/.well-known/openid-configuration
     *
     * @param oidcDiscoveryUrl the OIDC discovery url
     * @return the realm name
     */
    static String getRealmFromOidcDiscoveryUrl(String oidcDiscoveryUrl) {
        return oidcDiscoveryUrl.substring(oidcDiscoveryUrl.indexOf("/realms/") + "/realms/".length(), oidcDiscoveryUrl.indexOf("/.well-known/"));
    }

    /**
     * Runs a GET and parses the body as a JSON array of toClazz. IOException is declared here but
     * not on doGetRequest, so it can come only from the JSON conversion.
     */
    static <T> List<T> doGetRequestAsListOfDto(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams, final Class<T> toClazz) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("doGetRequestAsListOfDto endpointUri={}, queryParams={}", endpointUri, queryParams);

        final String respAsString = doGetRequest(userSession, endpointUri, queryParams);
        return JsonUtil.convertJsonStringToListOfPojo(respAsString, toClazz);
    }

    /**
     * Same GET path as the list variant, but parses the body as a single JSON object of toClazz.
     */
    static <T> T doGetRequestAsDto(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams, final Class<T> toClazz) throws InterruptedException, ExecutionException, TimeoutException, IOException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("doGetRequestAsDto endpointUri={}, queryParams={}", endpointUri, queryParams);

        final String respAsString = doGetRequest(userSession, endpointUri, queryParams);
        return JsonUtil.convertJsonStringToPojo(respAsString, toClazz);
    }

    private static String doGetRequest(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("doGetRequest endpointUri={}, queryParams={}", endpointUri, queryParams);
        // A GET carries no body, so null is passed as the entity.
        return callApi(userSession, endpointUri, queryParams, "GET", null);
    }

    static String doPutRequest(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams, final Map<String, Object> jsonBody) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("doPutRequest endpointUri={}, queryParams={}, jsonBody=...", endpointUri, queryParams);
        // Entity.json marks the map as an application/json body; JacksonJsonProvider, registered
        // in callApi, serializes it.
        return callApi(userSession, endpointUri, queryParams, "PUT", Entity.json(jsonBody));
    }

    static String doDeleteRequest(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("doDeleteRequest endpointUri={}, queryParams={}", endpointUri, queryParams);
        return callApi(userSession, endpointUri, queryParams, "DELETE", null);
    }
    
    /**
     * Overload for a DELETE that needs a body the caller has already built with its own media
     * type.
     */
    static <T> String doDeleteRequest(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams, Entity<T> bodyEntity) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("doDeleteRequest endpointUri={}, queryParams={}, bodyEntity=..", endpointUri, queryParams);
        return callApi(userSession, endpointUri, queryParams, "DELETE", bodyEntity);
    }

    static String doPostRequest(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams, final Map<String, Object> jsonBody) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("doPostRequest endpointUri={}, queryParams={}, jsonBody=...", endpointUri, queryParams);
        return callApi(userSession, endpointUri, queryParams, "POST", Entity.json(jsonBody));
    }

    /**
     * Overload for a POST whose body is a caller-built Entity rather than a map sent as JSON.
     */
    static <T> String doPostRequest(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams, final Entity<T> bodyEntity) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("doPostRequest endpointUri={}, queryParams={}, bodyEntity=...", endpointUri, queryParams);
        return callApi(userSession, endpointUri, queryParams, "POST", bodyEntity);
    }

    private static String callApi(final UserSession userSession, final String endpointUri, final Map<String, Object> queryParams, final String method, final Entity<?> body) throws InterruptedException, ExecutionException, TimeoutException, KeycloakException, RestWebServiceClientInitException {
        LOGGER.info("callApi endpointUri={}, queryParams={}, method={}", endpointUri, queryParams, method);
        // The lock is held for the whole call, including the wait of up to 60 seconds. A slow
        // Keycloak reply therefore delays every other thread that calls this class.
        synchronized (KEYCLOAK_CALLS_LOCK) {

            Client client = null;
            try {
                // Each call builds a new client and closes it in the finally block, so no client
                // is shared between calls.
                client = RestWebServiceClientFactory.newClient(false);
                client.register(JacksonJsonProvider.class);

                final UriBuilder uriBuilder = UriBuilder.fromUri(endpointUri);
                // A null map means no query parameters. Each entry is added in the map's key
                // order, e.g. {first=0, max=10} gives ?first=0&max=10.
                if (queryParams != null) {
                    for (final String queryParamName : queryParams.keySet()) {
                        final Object queryParamValue = queryParams.get(queryParamName);
                        uriBuilder.queryParam(queryParamName, queryParamValue);
                    }
                }

                final WebTarget target = client
                        .target(uriBuilder);
                final Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
                invocationBuilder
                        .accept(MediaType.APPLICATION_JSON);
                // The token is read from the session's sensitive data under "oidc.accessToken". If
                // that entry is absent, the concatenation sends the text "Bearer null".
                invocationBuilder
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + userSession.getSensitiveCustomData().get("oidc.accessToken"));

                // build(method, body) accepts null for bodiless methods. The request is submitted
                // asynchronously, and get throws TimeoutException after 60 seconds.
                final Future<Response> response = invocationBuilder.build(method, body).submit(Response.class);
                final Response resp = response.get(60, TimeUnit.SECONDS);
                // Any status outside 2xx has its body read for the log, then throws. Only 403 maps
                // to IDENTITY_PROVIDER_FORBIDDEN, with the url as a parameter; any other failure,
                // e.g. 404 or 500, maps to the generic IDENTITY_PROVIDER_API_ERROR.
                if (Status.Family.SUCCESSFUL != resp.getStatusInfo().getFamily()) {
                    LOGGER.warn("Error Status={} Response: {}",
                            resp.getStatus(), resp.readEntity(String.class));

                    if (Status.FORBIDDEN.getStatusCode() == resp.getStatus()) {
                        throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN, "CORE_ERROR_IDENTITY_PROVIDER_API_FORBIDDEN", MapUtil.mapOf("url", endpointUri));
                    } else {
                        throw new KeycloakException(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, "CORE_ERROR_IDENTITY_PROVIDER_API_ERROR");
                    }
                }

                final String responseAsString = resp.readEntity(String.class);
                LOGGER.info("callApi response status: {}", resp.getStatus());
                LOGGER.debug("callApi response body:{}", responseAsString);
                return responseAsString;

            } finally {
                // client stays null if newClient throws, so it is closed only when it was created.
                if (client != null) {
                    client.close();
                }
            }
        }
    }
    
}
