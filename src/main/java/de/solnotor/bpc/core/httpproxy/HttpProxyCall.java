/*
 * Forwards incoming HTTP requests to a configured backend through an Apache CXF WebClient and
 * returns the backend's answer as a streamed JAX-RS Response. Each public verb method passes a
 * small invoke function to doHttpRequest, which builds the target URL, has createWebClient set up
 * auth, timeouts, proxy, trust store and rewritten headers, and hands the backend response to
 * prepareResponse. Request and response headers both go through prepareHeaders and filterHeaders,
 * which clear the BPC session cookie, strip cookie path attributes, turn Host into
 * X-Forwarded-Host, drop ignored and HTTP/2 pseudo headers, and append configured extra headers.
 * The WebClient stays open until the response body has been streamed or an error occurs.
 */
package de.solnotor.bpc.core.httpproxy;

import com.nimbusds.jwt.SignedJWT;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.HttpHeaderContentSubstitutorService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class HttpProxyCall {
	private static final Logger LOGGER = LogManager.getLogger(HttpProxyCall.class);

	private final HttpProxyCallConfig config;
	/**
	 * Regex-quoted form of the BPC session cookie name, used by filterHeaders to clear that
	 * cookie's value.
	 */
	private final String bpcCookieNamePattern;

	/**
	 * A null cookie name falls back to "BPC_J_S"; quoting makes regex metacharacters in the name
	 * match literally.
	 */
	public HttpProxyCall(HttpProxyCallConfig config, String bpcCookieName) {
		this.config = config;
		if (bpcCookieName == null) {
			bpcCookieName = "BPC_J_S";
		}
		bpcCookieNamePattern = Pattern.quote(bpcCookieName);
	}

	/**
	 * Sends a GET to the URL built from testData and fails unless the status is 2xx. The request
	 * context comes from the "___"-wrapped keys, and the target from "targetPath" and "targetUrl".
	 * A missing "___uriInfo___" means no query parameters are forwarded.
	 */
	@SuppressWarnings("unchecked")
	public void doConnectionTest(Map<String, Object> testData) throws ConnectionTestException {
		LOGGER.info("doConnectionTest testData=...");
		WebClient webClient = null;
		try {
			UserSession userSession = (UserSession) testData.get("___userSession___");
			String nonHijackableSessionId = (String) testData.get("___nonHijackableSessionId___");
			HttpHeaders headers = (HttpHeaders) testData.get("___httpHeaders___");
			UriInfo uriInfo = (UriInfo) testData.get("___uriInfo___");
			String targetPath = (String) testData.get("targetPath");
			String targetUrl = (String) testData.get("targetUrl");
			MultivaluedMap<String, String> urlParameters = uriInfo == null ? null : uriInfo.getQueryParameters(false);
			String url = HttpProxyTargetUrl.withBaseUrl(config.getBaseUrl()).withTargetPath(targetPath).withTargetUrl(targetUrl)
			                               .withQueryParams(urlParameters).build();

			webClient = createWebClient(url, userSession, nonHijackableSessionId, headers);

			Response response = webClient.get();
			Response.StatusType statusType = response.getStatusInfo();
			if (statusType.getFamily() != Response.Status.Family.SUCCESSFUL) {
				throw new ConnectionTestException("Connection test failed with HTTP status code '${statusCode}': ${statusReason}",
				                                  MapUtil.mapOf("statusCode",
				                                                statusType.getStatusCode(),
				                                                "statusReason",
				                                                statusType.getReasonPhrase()));
			}
		} catch (ConnectionTestException ex) {
			// Rethrown unchanged so the status code and reason from the check above reach the
			// caller instead of the generic message below.
			throw ex;
		} catch (Exception ex) {
			LOGGER.warn("Connection test failed for http proxy instance '{}", config.getModuleInstanceId(), ex);
			throw new ConnectionTestException(String.format("Connection test failed for http proxy instance '%s'",
			                                                config.getModuleInstanceId()));
		} finally {
			// The response body is never read here, so the client can always be closed, whether
			// the test passed or failed.
			if (webClient != null) {
				webClient.close();
			}
		}
	}

	/**
	 * Each verb method differs only in the function that performs the call on the prepared
	 * WebClient; URL building, headers and error mapping are shared in doHttpRequest.
	 */
	public Response doGet(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
	                      String nonHijackableSessionId) throws HttpProxyException {
		LOGGER.info("doGet targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., nonHijackableSessionId=...",
		            targetPath,
		            targetUrl,
		            uriInfo);
		return doHttpRequest(targetPath,
		                     targetUrl,
		                     uriInfo,
		                     headers,
		                     userSession,
		                     nonHijackableSessionId,
		                     WebClient::get);
	}

	/**
	 * The raw body is sent with the incoming Content-Type, or as application/octet-stream when the
	 * request has none.
	 */
	public Response doPost(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
	                       String nonHijackableSessionId, byte[] body) throws HttpProxyException {
		LOGGER.info("doPost targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., nonHijackableSessionId=..., body=...",
		            targetPath,
		            targetUrl,
		            uriInfo);
		return doHttpRequest(targetPath,
		                     targetUrl,
		                     uriInfo,
		                     headers,
		                     userSession,
		                     nonHijackableSessionId,
		                     (webClient) -> {
			                     var mediaType = headers.getMediaType();
			                     if (mediaType != null) {
				                     return webClient.post(Entity.entity(body, mediaType));
			                     } else {
				                     return webClient.post(Entity.entity(body, MediaType.APPLICATION_OCTET_STREAM));
			                     }
		                     });
	}

	public Response doPut(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
	                      String nonHijackableSessionId, byte[] body) throws HttpProxyException {
		LOGGER.info("doPut targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., nonHijackableSessionId=..., body=...",
		            targetPath,
		            targetUrl,
		            uriInfo);
		return doHttpRequest(targetPath,
		                     targetUrl,
		                     uriInfo,
		                     headers,
		                     userSession,
		                     nonHijackableSessionId,
		                     (webClient) -> {
			                     var mediaType = headers.getMediaType();
			                     if (mediaType != null) {
				                     return webClient.put(Entity.entity(body, mediaType));
			                     } else {
				                     return webClient.put(Entity.entity(body, MediaType.APPLICATION_OCTET_STREAM));
			                     }
		                     });
	}

	public Response doDelete(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
	                         String nonHijackableSessionId) throws HttpProxyException {
		LOGGER.info("doDelete targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., nonHijackableSessionId=...",
		            targetPath,
		            targetUrl,
		            uriInfo);
		return doHttpRequest(targetPath,
		                     targetUrl,
		                     uriInfo,
		                     headers,
		                     userSession,
		                     nonHijackableSessionId,
		                     WebClient::delete);
	}

	public Response doOptions(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
	                          String nonHijackableSessionId) throws HttpProxyException {
		LOGGER.info("doOptions targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., nonHijackableSessionId=...",
		            targetPath,
		            targetUrl,
		            uriInfo);

		return doHttpRequest(targetPath,
		                     targetUrl,
		                     uriInfo,
		                     headers,
		                     userSession,
		                     nonHijackableSessionId,
		                     WebClient::options);
	}

	/**
	 * PATCH goes through the generic invoke with the method name; the content type is set on the
	 * client first, defaulting to application/octet-stream as in doPost and doPut.
	 */
	public Response doPatch(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
	                        String nonHijackableSessionId, byte[] body) throws HttpProxyException {
		LOGGER.info("doPatch targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., nonHijackableSessionId=..., body=...",
		            targetPath,
		            targetUrl,
		            uriInfo);

		return doHttpRequest(targetPath,
		                     targetUrl,
		                     uriInfo,
		                     headers,
		                     userSession,
		                     nonHijackableSessionId,
		                     (webClient) -> {
			                     var mediaType = headers.getMediaType();
			                     if (mediaType != null) {
				                     return webClient.type(mediaType).invoke("PATCH", body);
			                     } else {
				                     return webClient.type(MediaType.APPLICATION_OCTET_STREAM).invoke("PATCH",
				                                                                                      body);
			                     }
		                     });
	}

	/**
	 * No finally block closes the client on success, because prepareResponse takes over ownership
	 * and closes it once the body is streamed. Only the failure paths below close it here.
	 */
	private Response doHttpRequest(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession,
	                               String nonHijackableSessionId, Function<WebClient, Response> httpInvokeFunc) throws HttpProxyException {
		MultivaluedMap<String, String> urlParameters = uriInfo == null ? null : uriInfo.getQueryParameters(false);
		String url = HttpProxyTargetUrl.withBaseUrl(config.getBaseUrl()).withTargetPath(targetPath).withTargetUrl(targetUrl)
		                               .withQueryParams(urlParameters).build();

		LOGGER.info("forward to: {}", url);

		WebClient webClient = null;
		try {
			webClient = createWebClient(url, userSession, nonHijackableSessionId, headers);
			// Any exception from the call, including a non-ProcessingException, leads to the catch
			// blocks below, which close the client and rethrow as HttpProxyException.
			Response response = httpInvokeFunc.apply(webClient);
			return prepareResponse(response, webClient);
		} catch (ProcessingException e) {
			if (webClient != null) {
				webClient.close();
			}
			// Connection failures surface as ProcessingException with the socket exception as its
			// cause (the JDK HTTP client's conduit reports a timeout as HttpTimeoutException). A
			// timeout and a refused connection each get their own error code, and any other cause
			// becomes UNEXPECTED.
			if (e.getCause() instanceof SocketTimeoutException || e.getCause() instanceof HttpTimeoutException) {
				LOGGER.warn("Connection to backend system '{}' timed out. (url = '{}')", config.getModuleInstanceId(), url,
						e);
				throw new HttpProxyException(
						CoreErrorCode.HTTPPROXY_CONNECTION_TIMEOUT,
						"Connection to backend system '${httpProxyInstance}' timed out.",
						MapUtil.mapOf("httpProxyInstance", config.getModuleInstanceId()));
			} else if (e.getCause() instanceof ConnectException) {
				LOGGER.warn("Connection to backend system '{}' timed out. (url = '{}')", config.getModuleInstanceId(), url,
						e);
				throw new HttpProxyException(
						CoreErrorCode.HTTPPROXY_CONNECTION_REFUSED,
						"Connection to backend system '${httpProxyInstance}' refused.",
						MapUtil.mapOf("httpProxyInstance", config.getModuleInstanceId()));
			} else {
				LOGGER.warn("Exception backend connection for proxy instance '{}'.", config.getModuleInstanceId(), e);
				throw new HttpProxyException(CoreErrorCode.UNEXPECTED, "Exception backend connection: ${httpProxyInstance}",
						MapUtil.mapOf("httpProxyInstance", config.getModuleInstanceId()));
			}
		} catch (Exception e) {
			// Failures while building the client, such as trust store errors, and failures in
			// prepareResponse all map to UNEXPECTED.
			if (webClient != null) {
				webClient.close();
			}
			LOGGER.warn("Exception backend connection for proxy instance '{}'.",config.getModuleInstanceId(), e);
			throw new HttpProxyException(CoreErrorCode.UNEXPECTED, "Exception backend connection: ${httpProxyInstance}",
					MapUtil.mapOf("httpProxyInstance", config.getModuleInstanceId()));
		}
	}

	/**
	 * Rebuilds the backend response with the same status and filtered headers. The body is not
	 * copied but wrapped in a StreamingOutput, so it is read only when the container writes the
	 * response to the client.
	 */
	private Response prepareResponse(Response response, WebClient webClient) {
		LOGGER.info("Prepare response to client");
		MultivaluedMap<String, Object> newHeaders = prepareResponseHeaders(response.getHeaders());

		LOGGER.info("Old Headers: {}", response.getHeaders());
		LOGGER.info("New Headers: {}", newHeaders);

		// replaceAll installs exactly the filtered header set, so headers removed by filterHeaders
		// do not reach the client.
		Response.ResponseBuilder responseBuilder =
				Response.status(response.getStatus())
						.replaceAll(newHeaders);

		if (response.hasEntity()) {
			// Assumes the backend entity is an InputStream, which is what the CXF client returns
			// for an unread response.
			InputStream is = (InputStream) response.getEntity();
			// Stream and client are closed in finally, so they are released even if the transfer
			// to the client fails partway.
			StreamingOutput stream = output -> {
				try {
					is.transferTo(output);
				} finally {
					is.close();
					if (webClient != null) {
						webClient.close();
					}
				}
			};
			responseBuilder.entity(stream);
		} else if (webClient != null) {
			// Without a body there is no streaming callback, so the client is closed here.
			webClient.close();
		}

		Response newResponse = responseBuilder.build();
		LOGGER.info("Response Status: {} Mediatype: {}", newResponse.getStatus(), newResponse.getMediaType());
		return newResponse;
	}

	/**
	 * The "\\A" delimiter matches only at input start, so the first token is the whole stream; an
	 * empty stream yields "".
	 */
	private String convertStreamToString(InputStream is) {
		LOGGER.debug("convertStreamToString is=...");
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * Adapts JAX-RS HttpHeaders to the map-based overload.
	 */
	private MultivaluedMap<String, String> prepareHeaders(HttpHeaders headers, List<String> cookieFilters) {
		LOGGER.debug("prepareHeaders headers=..., cookieFilters=...");
		return prepareHeaders(headers.getRequestHeaders(), cookieFilters);
	}

	/**
	 * Response header values are objects, so each is turned into a string with toString, run
	 * through the same filtering as requests, then turned back into object lists. With null
	 * cookieFilters only the BPC-cookie clearing and the path-attribute filter touch Set-Cookie.
	 * The configured additional headers are appended to the response as well.
	 */
	private MultivaluedMap<String, Object> prepareResponseHeaders(MultivaluedMap<String, Object> headers) {
		LOGGER.debug("prepareResponseHeaders headers=...");
		MultivaluedMap<String, String> newMap = new MultivaluedHashMap<>();
		for (String key : headers.keySet()) {
			var strings = headers.get(key).stream()
			                     .map(Object::toString)
			                     .collect(Collectors.toList());
			newMap.put(key, strings);
		}
		MultivaluedMap<String, String> preparedMap = prepareHeaders(newMap, null);

		MultivaluedMap<String, Object> resultMap = new MultivaluedHashMap<>();
		for (String key : preparedMap.keySet()) {
			List<Object> objects = new ArrayList<>(preparedMap.get(key));
			resultMap.put(key, objects);
		}
		return resultMap;
	}

	/**
	 * Returns the value list of the first key equal to caseInsensitiveKey ignoring case, or null
	 * when there is no such key or the map is null.
	 */
	private static List<String> getHeaderValues(MultivaluedMap<String, String> headers, String caseInsensitiveKey) {
		if (headers == null) {
			return null;
		}

		for (String key : headers.keySet()) {
			if (key.equalsIgnoreCase(caseInsensitiveKey)) {
				return headers.get(key);
			}
		}
		return null;
	}

	/**
	 * Builds a new mutable set on every call, which filterHeaders then extends with "x-apikey".
	 * Non-String filter entries are lowercased through String.valueOf, and null entries are
	 * skipped.
	 */
	private Set<String> getHttpHeaderFilterValuesInLowerCase() {
		Set<String> result = new HashSet<>();
		List<?> httpHeaderFilters = config.getHttpHeaderFilters();
		if (httpHeaderFilters != null) {
			for (Object httpHeaderFilter : httpHeaderFilters) {
				if (httpHeaderFilter instanceof String) {
					result.add(((String) httpHeaderFilter).toLowerCase());
				} else if (httpHeaderFilter != null) {
					result.add(String.valueOf(httpHeaderFilter).toLowerCase());
				}
			}
		}
		return result;
	}

	/**
	 * Filters the headers and then appends the additional headers from the configuration after
	 * substitution. They are added with add, so a header already present keeps its old values and
	 * gains the new one.
	 */
	MultivaluedMap<String, String> prepareHeaders(MultivaluedMap<String, String> oldHeaders,
	                                              List<String> cookieFilters) {
		LOGGER.debug("prepareHeaders oldHeaders={}, cookieFilters={}", oldHeaders, cookieFilters);

		// configured header filters, converted to lower case
		Set<String> headerIgnoreListEntriesInLowerCase = getHttpHeaderFilterValuesInLowerCase();

		MultivaluedMap<String, String> newHeaders =
				filterHeaders(oldHeaders, cookieFilters, headerIgnoreListEntriesInLowerCase, bpcCookieNamePattern);

		// add additional headers
		Map<String, String> additionalHttpHeadersToSet = prepareAdditionalHttpHeaders(config.getAdditionalHttpHeaders());
		additionalHttpHeadersToSet.forEach(newHeaders::add);

		LOGGER.info("newHeaders: {}", newHeaders);
		return newHeaders;
	}

	/**
	 * Builds a fresh map rather than editing oldHeaders. Both passed collections are modified:
	 * "x-apikey" is added to the ignore set, and the path filter is added to cookieFilters. A null
	 * cookieFilters is replaced by a new list.
	 */
	static MultivaluedMap<String, String> filterHeaders(
			MultivaluedMap<String, String> oldHeaders,
			List<String> cookieFilters,
			Set<String> headerIgnoreListEntriesInLowerCase,
			String bpcCookieNamePattern) {
		MultivaluedMap<String, String> newHeaders = new MultivaluedHashMap<>();

		headerIgnoreListEntriesInLowerCase.add("X-APIKey".toLowerCase()); // ignore X-APIKey header

		if (cookieFilters == null) {
			cookieFilters = new ArrayList<>();
		}

		// Strips cookie Path attributes case-insensitively. Example: "a=1; Path=/app; HttpOnly"
		// loses "; Path=/app" and becomes "a=1; HttpOnly".
		cookieFilters.add("(?i);[^;.]*path[^;,$]*"); // remove all path and Path attributes from cookies

		// Keys are compared ignoring case, so "Cookie", "cookie" and "SET-COOKIE" all take the
		// cookie branch.
		for (String key : oldHeaders.keySet()) {
			if (key.equalsIgnoreCase("cookie") || key.equalsIgnoreCase("set-cookie")) {
				// replace Cookies
				List<String> newCookieList = new ArrayList<>();
				for (String cookie : oldHeaders.get(key)) {
					LOGGER.debug("OLD Cookie: {}", cookie);
					String newCookie = cookie;

					// Keeps the cookie name but empties its value. Example: "BPC_J_S=abc; x=1"
					// becomes "BPC_J_S=; x=1". The filters then run in list order, each removing
					// all of its matches.
					newCookie = newCookie.replaceAll("(" + bpcCookieNamePattern + "=)[^;]*", "$1"); // clear the value of the BPC session cookie
					for (String filter : cookieFilters) {
						newCookie = newCookie.replaceAll(filter, "");
					}
					newCookieList.add(newCookie);
					LOGGER.debug("NEW Cookie: {}", newCookie);
				}
				newHeaders.put(key, newCookieList);
			} else if (key.equalsIgnoreCase("host")) {
				// Host header - matched case-insensitively
				List<String> oldHostValues = oldHeaders.get(key);
				// The Host header itself is not copied. Its values are appended after any existing
				// X-Forwarded-Host values. Example: X-Forwarded-Host [front] with Host
				// [proxy:8080] gives X-Forwarded-Host [front, proxy:8080].
				if (oldHostValues != null) {
					// put all old values incl. existing X-Forwarded-Host
					List<String> newForwardedHosts = new ArrayList<>();
					List<String> oldForwardedHosts = getHeaderValues(oldHeaders, "X-Forwarded-Host");
					if (oldForwardedHosts != null) {
						newForwardedHosts.addAll(oldForwardedHosts);
					}
					// put Host header value
					newForwardedHosts.addAll(oldHostValues);

					LOGGER.debug("Header X-Forwarded-Host = {}", newForwardedHosts);
					// Written under the canonical spelling, whatever case the incoming key used.
					newHeaders.put("X-Forwarded-Host", newForwardedHosts);
				}
			} else if (key.equalsIgnoreCase("X-Forwarded-Host") && getHeaderValues(oldHeaders, "host") != null) {
				// already merged with the Host values above
			} else if (key.toLowerCase().startsWith(":")) {
				// HTTP/2 pseudo-header, not forwarded
				LOGGER.debug("Remove HTTP/2 pseudo header: {}", key);
			} else if (!headerIgnoreListEntriesInLowerCase.contains(key.toLowerCase())) {
				List<String> values = oldHeaders.get(key);
				// Keys whose value list is empty or holds a single null are dropped rather than
				// forwarded as empty headers.
				if (!values.isEmpty() && !(values.size() == 1 && values.get(0) == null)) {
					// copy all values: when value contains comma, several values must be added for the same key
					LOGGER.debug("Header {} - {}", key, values);
					newHeaders.put(key, new ArrayList<>(values));
				} else {
					LOGGER.debug("SKIP empty or null Header {} - {}", key, values);
				}
			} else {
				LOGGER.debug("Remove header: {}", key);
			}
		}
		return newHeaders;
	}

	/**
	 * Builds a new client per call in this order: auth, timeouts, outbound proxy, trust store,
	 * optional id-token header, filtered request headers, optional session id header, then a
	 * default Accept. userSession must be non-null because its session id is read.
	 */
	private WebClient createWebClient(String url, UserSession userSession, String nonHijackableSessionId,
	                                  HttpHeaders headers) throws KeyStoreException, NoSuchAlgorithmException {
		LOGGER.debug("createWebClient url={}, userSession=..., nonHijackableSessionId=..., headers={}", url, headers);

		WebClient client;

		if (config.isBasicAuthEnabled()) {
			client = WebClient.create(url, config.getBasicAuthUsername(), config.getBasicAuthPassword(), null);
			LOGGER.info("Using BasicAuth");
		} else {
			client = WebClient.create(url);
			LOGGER.info("Not using BasicAuth");
		}

		// Set to false on this request context so CXF adds no Content-Type to requests without a
		// body, such as GET or DELETE.
		WebClient.getConfig(client).getRequestContext().put("set.content.type.for.empty.request", false);
		HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
		HTTPClientPolicy policy = conduit.getClient();

		// The configured timeout is in seconds and the policy takes milliseconds; 30 becomes 30000
		// for both connect and receive. A value of zero or less leaves the CXF defaults.
		long timeout = config.getTimeout();
		if (timeout > 0) {
			LOGGER.info("Set timeout to {}", timeout);
			policy.setReceiveTimeout(timeout * 1000);
			policy.setConnectionTimeout(timeout * 1000);
		}

		String proxyServer = config.getProxyServer();
		Integer proxyServerPort = config.getProxyServerPort();
		// A blank or null proxy host means a direct connection; the port is passed as configured.
		if (proxyServer != null && !proxyServer.trim().isEmpty()) {
			LOGGER.debug("Use proxy server {}:{}", proxyServer, proxyServerPort);
			policy.setProxyServer(proxyServer);
			policy.setProxyServerPort(proxyServerPort);

		}

		// Applies the shared BPC trust store to this client; the configuration decides whether
		// untrusted connections are allowed.
		BpcTrustStore.getInstance().setTo(client, config.isAllowUntrustedConnectionsEnabled());

		// inject the OIDC id-token
		if (config.isInjectSessionJwtEnabled()) {
			LOGGER.debug("inject OIDC id-token");
			// The header is set only when a serialized id-token exists; otherwise the request goes
			// out without it.
			String idTokenJwt = getIdTokenJwt(userSession);
			if (!StringUtil.isNullOrEmpty(idTokenJwt)) {
				MultivaluedMap<String, String> jwtHeader = new MultivaluedHashMap<>();
				jwtHeader.putSingle("X-Bpc-Session", idTokenJwt);
				LOGGER.debug("Injecting id-token JWT");

				client = client.headers(jwtHeader);
			}
		}

		// The user's session id is passed to filterHeaders as a regex cookie filter, so every
		// match is removed from the outgoing Cookie headers.
		List<String> cookieFilter = new ArrayList<>();
		cookieFilter.add(userSession.getSessionId());

		MultivaluedMap<String, String> newHeaders = prepareHeaders(headers, cookieFilter);

		// The session id is sent only when one was given and the configuration enables it.
		if (!StringUtil.isNullOrEmpty(nonHijackableSessionId) && config.isSendSessionIdEnabled()) {
			newHeaders.add("X-Bpc-SessionId", nonHijackableSessionId);
		}

		client = client.headers(newHeaders);

		// When no non-empty "Accept" entry was forwarded, the client asks for any media type.
		if (!newHeaders.containsKey(HttpHeaders.ACCEPT) || newHeaders.get(HttpHeaders.ACCEPT).isEmpty()) {
			// default to "*/*" (accept everything)
			client.accept("*/*");
		}

		return client;
	}

	/**
	 * Return the user's oidc id-token as a serialized JWT-String.
	 *
	 * @param userSession
	 * @return null, if no id-token is present.
	 */
	private String getIdTokenJwt(UserSession userSession) {
		// Reads the token stored under "oidc.idToken"; any value that is not a SignedJWT yields
		// null, as does a token that fails to serialize.
		Map<String, Object> sensitiveData = userSession.getSensitiveCustomData();
		Object idTokenObject = sensitiveData.get("oidc.idToken");
		if (idTokenObject == null) {
			return null;
		}
		if (idTokenObject instanceof SignedJWT) {
			SignedJWT idTokenJwt = (SignedJWT) idTokenObject;
			try {
				return idTokenJwt.serialize();
			} catch (Exception e) {
				LOGGER.warn("A oidc id-token is present for the user session, but it cannot be serialized.", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Substitute headers using the service HttpHeaderContentSubstitutorService
	 *
	 * @param additionalHttpHeadersToSet headers that should be set
	 * @return the headers that should be set after content substitution
	 */
	private Map<String, String> prepareAdditionalHttpHeaders(Map<String, String> additionalHttpHeadersToSet) {
		// Returns early without an OSGi lookup when no extra headers are configured.
		if (additionalHttpHeadersToSet == null || additionalHttpHeadersToSet.isEmpty()) {
			return new HashMap<>();
		}

		Bundle bundle = FrameworkUtil.getBundle(HttpProxyCall.class);
		BundleContext bundleContext = bundle.getBundleContext();

		// The service is looked up on each call, and try-with-resources closes the tracker again
		// after the single processHeaders call.
		try (BpcServicesTracker<HttpHeaderContentSubstitutorService> httpHeaderContentSubstitutorServiceTracker =
				     new BpcServicesTracker<>(bundleContext,
				                              HttpHeaderContentSubstitutorService.class)) {
			return httpHeaderContentSubstitutorServiceTracker.getService().processHeaders(additionalHttpHeadersToSet);
		} catch (ServiceNotFoundException ex) {
			LOGGER.warn("Service not found", ex);
		}
		// Reached only when no substitutor service is found; the configured extra headers are then
		// not added at all.
		return new HashMap<>();
	}
}
