package de.solnotor.bpc.core.httpproxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.action.ActionPayload;
import de.solnotor.bpc.api.action.ActionResult;
import de.solnotor.bpc.api.action.exception.ActionException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ActionService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Forwards an action to an HttpProxyService as a JSON POST and maps the JSON reply to an
 * ActionResult.
 */
public class HttpProxyActionServiceImpl implements ActionService, BpcService {

  private static final Logger LOGGER = LogManager.getLogger(HttpProxyActionServiceImpl.class);

  private final BundleContext bundleContext;
  private final BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;

  private enum ExtractionMode {
    INSTANCE_ID,
    REMAINING_PATH
  }

  public HttpProxyActionServiceImpl(BundleContext bundleContext) {

    this.bundleContext = bundleContext;
    this.httpProxyServiceTracker = new BpcServicesTracker<>(bundleContext, HttpProxyService.class);
  }

  @Override
  public BundleContext getBundleContext() {

    return this.bundleContext;
  }

  @Override
  public void shutdownService() {

    LOGGER.info("shutdownService");

    BpcServicesTracker.stopAll(this);
  }

  @Override
  public ActionResult startAction(String actionIdentifier,
      String bpcUrl,
      UserSession userSession,
      ActionPayload payload,
      HttpHeaders headers) throws JsonProcessingException, ActionException {

    // Parse the URL into proxy instance id and target path
    String proxyInstanceId = extractFromUrl(bpcUrl, ExtractionMode.INSTANCE_ID);
    // Both calls throw IllegalArgumentException for a blank or non-matching URL. They run before
    // the try block, so that exception is not wrapped into an ActionException.
    String targetPath = extractFromUrl(bpcUrl, ExtractionMode.REMAINING_PATH);

    // Convert the payload to JSON bytes
    ObjectMapper objectMapper = new ObjectMapper();
    byte[] body = objectMapper.writeValueAsBytes(payload);

    // Try-with-resources closes the Response only after its entity has been read.
    try (Response response = this.httpProxyServiceTracker.getService()
        .doPost(proxyInstanceId, targetPath, null, null, headers, userSession, body)) {

      // Get the status from the response before reading the body.
      final int status = response.getStatus();

      Object entity = response.getEntity();
      Map<String, Object> json;

      try {

        byte[] responseBytes = readEntityAsBytes(entity);
        // A body that is not a JSON object fails here and is reported as a downstream error.
        json = objectMapper.readValue(responseBytes, Map.class);
      } catch (ProcessingException | IOException e) {

        LOGGER.error("Downstream service returned an error. Status: {}, Body: {}", status, e);
        // The ActionException catch below rethrows this unchanged, so it is not reclassified as
        // UNEXPECTED.
        throw new ActionException(
            CoreErrorCode.ACTION_DOWNSTREAM_ERROR,
            "CORE_ERROR_ACTION_DOWNSTREAM_SERVICE_FAILED",
            MapUtil.mapOf("status", status, "responseBody", e, "actionIdentifier", actionIdentifier));
      }

      // "message" takes precedence over "msg", and neither gives an empty message.
      String msg =
          json.get("message") != null
              ? json.get("message").toString()
              : (json.get("msg") != null ? json.get("msg").toString() : "");

      // Accepts either boolean true or the string "true" in any case.
      boolean success = "true".equalsIgnoreCase(String.valueOf(json.get("success")));

      // An action succeeds only if the status is 2xx and the body's "success" field is true. A
      // missing field becomes "null" at the line above and counts as failure.
      if (response.getStatus() >= 200 && response.getStatus() < 300 && success) {
        return ActionResult.success(msg, json);
      }

      return ActionResult.failure(msg);

    } catch (ActionException ae) {
      // Preserve original ActionExceptions
      throw ae;
    } catch (Exception e) {
      LOGGER.error("An unexpected exception occurred while calling the downstream service.", e);
      // Wrap in a new ActionException
      throw new ActionException(
          CoreErrorCode.UNEXPECTED,
          "CORE_ERROR_ACTION_UNEXPECTED_EXCEPTION",
          MapUtil.mapOf("error", e.getMessage()),
          e);
    }
  }

  @Override
  public ActionResult stopAction(String referenceId, UserSession userSession, JsonNode payload) {
    return null;
  }

  /**
   * Extracts a specific part from the bpcUrl using a regex and group index.
   *
   * @param bpcUrl The URL to parse.
   * @param mode The extraction mode (INSTANCE_ID or REMAINING_PATH).
   * @return The extracted portion of the URL.
   */
  private String extractFromUrl(String bpcUrl, ExtractionMode mode) {
    if (bpcUrl == null || bpcUrl.isBlank()) {
      throw new IllegalArgumentException("Missing bpcUrl.");
    }

    // Regex to capture both parts. Group 1 is the instance ID, Group 2 is the path.
    // The second group is optional, so it will match URLs with or without a trailing path.
    Pattern pattern = Pattern.compile("bpc://[^/]+/([^/]+)(?:/(.*))?");
    Matcher matcher = pattern.matcher(bpcUrl);

    if (matcher.find()) {
      switch (mode) {
        case INSTANCE_ID:
          return matcher.group(1);

        case REMAINING_PATH:
          // Group 2 is the path. If it's null (e.g., "bpc://host/id"), default to "".
          return matcher.group(2) != null ? matcher.group(2) : "";

        default:
          // This should not be reachable if using a valid enum
          throw new IllegalArgumentException("Unsupported ExtractionMode: " + mode);
      }
    }

    throw new IllegalArgumentException("Invalid bpcUrl: " + bpcUrl);
  }
}
