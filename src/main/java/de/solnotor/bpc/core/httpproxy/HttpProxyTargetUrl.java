package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.StringUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for http proxy module to create a target url.
 */
public class HttpProxyTargetUrl {

  private static final Logger LOGGER = LogManager.getLogger(HttpProxyTargetUrl.class);

  private String baseUrl;
  private String targetPath;
  private String targetUrl;
  private MultivaluedMap<String, String> queryParams;

  private HttpProxyTargetUrl() {
  }

  public static HttpProxyTargetUrl withBaseUrl(String baseUrl) {
    HttpProxyTargetUrl builder = new HttpProxyTargetUrl();
    builder.baseUrl = baseUrl;
    return builder;
  }

  public HttpProxyTargetUrl withTargetPath(String targetPath) {
    this.targetPath = targetPath;
    return this;
  }

  public HttpProxyTargetUrl withTargetUrl(String targetUrl) {
    this.targetUrl = targetUrl;
    return this;
  }

  public HttpProxyTargetUrl withQueryParams(MultivaluedMap<String, String> queryParams) {
    this.queryParams = queryParams;
    return this;
  }

  public String build() throws HttpProxyException {
    LOGGER.debug("build with baseUrl={}, targetPath={}, targetUrl={}, queryParams={}", baseUrl, targetPath, targetUrl,
        queryParams);
    try {
      // A null base URL starts from an empty URI. If nothing later supplies a scheme and host, the
      // new URL call fails and build reports a malformed URL.
      UriBuilder builder = UriBuilder.fromUri(baseUrl == null ? "" : baseUrl);

      // The target path is appended before the target URL, so its path segments come first in the
      // result.
      appendUriPart(builder, targetPath);
      appendUriPart(builder, targetUrl);

      // These parameters are added after the ones parsed from the parts. Each value of a
      // multi-valued key becomes its own key=value pair.
      if (queryParams != null && !queryParams.isEmpty()) {
        for (String key : queryParams.keySet()) {
          for (String value : queryParams.get(key)) {
            builder.queryParam(key, value);
          }
        }
      }

      String urlString = builder.build().toString();

      LOGGER.info("Target url: {}", urlString);
      URL url = new URL(urlString);
      // The host is compared in upper case, so LocalHost matches too. Only these two spellings are
      // checked.
      if (Arrays.asList("LOCALHOST", "127.0.0.1").contains(url.getHost().toUpperCase())) {
        try {
          String realHost = InetAddress.getLocalHost().getHostName();
          // getFile holds both path and query, and a port of -1 stays the default, so only the
          // host changes. The fragment has to be re-attached by hand.
          if (url.getRef() != null)
            url = new URL(url.getProtocol(), realHost, url.getPort(), url.getFile() + "#" + url.getRef());
          else
            url = new URL(url.getProtocol(), realHost, url.getPort(), url.getFile());

        } catch (UnknownHostException ex) {
          LOGGER.error("No URLs to local interface allowed.", ex);
          throw new HttpProxyException(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, "No URLs to local interface allowed.");
        }
      }
      LOGGER.info("Final target url: {}", url);
      return url.toExternalForm();
    } catch (IllegalArgumentException | MalformedURLException ex) {
      LOGGER.error("Malformed URL.", ex);
      throw new HttpProxyException(CoreErrorCode.HTTPPROXY_MALFORMED_URL, "Malformed URL.");
    }
  }

  /**
   * Only the path and raw query of the part are used; a scheme, host or fragment in it is ignored.
   * For items/1?q=a%20b&flag, the path items/1 is appended, q gets the decoded value "a b", and
   * flag is passed to queryParam with no values. A pair such as =v has idx 0, so the whole pair is
   * taken as the key.
   */
  private static void appendUriPart(UriBuilder builder, String uriPart) {
    if (StringUtil.isNullOrEmpty(uriPart)) {
      return;
    }
    URI parsed = URI.create(uriPart);
    if (parsed.getPath() != null && !parsed.getPath().isEmpty()) {
      builder.path(parsed.getPath());
    }
    String rawQuery = parsed.getRawQuery();
    if (rawQuery != null && !rawQuery.isEmpty()) {
      for (String pair : rawQuery.split("&")) {
        int idx = pair.indexOf("=");
        if (idx > 0) {
          String key = URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8);
          String value = URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8);
          builder.queryParam(key, value);
        } else {
          String key = URLDecoder.decode(pair, StandardCharsets.UTF_8);
          builder.queryParam(key);
        }
      }
    }
  }
}
