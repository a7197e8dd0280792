/*
 * Runs an action by posting its JSON-serialized payload to a flow instance and turning the reply
 * into an ActionResult. startAction uses extractFromUrl to split the bpc URL into an instance id
 * and a remaining path. It passes both, with the body, to the tracked FlowService's doPost, then
 * checks the status, the content type and the parsed JSON body. The constructor opens the tracker
 * and shutdownService releases it through BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.flow;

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
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class FlowActionServiceImpl implements ActionService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(FlowActionServiceImpl.class);

    private final BundleContext bundleContext;
    /**
     * Looked up again on every startAction call, so the FlowService that is current at call time
     * receives the POST.
     */
    private final BpcServicesTracker<FlowService> flowServiceTracker;

    public FlowActionServiceImpl(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        flowServiceTracker = new BpcServicesTracker<>(bundleContext, FlowService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Chooses which capture group extractFromUrl returns, so one regex serves both the instance id
     * and the path.
     */
    private enum ExtractionMode {
        INSTANCE_ID,
        REMAINING_PATH
    }

    @Override
    public ActionResult startAction(String actionIdentifier, String bpcUrl, UserSession userSession, ActionPayload payload, HttpHeaders headers) throws JsonProcessingException, ActionException {
        // The URL is matched once for each mode. A blank or malformed URL throws
        // IllegalArgumentException here, before the try block, so it reaches the caller unwrapped.
        String flowInstanceId = extractFromUrl(bpcUrl, ExtractionMode.INSTANCE_ID);
        String targetPath = extractFromUrl(bpcUrl, ExtractionMode.REMAINING_PATH);

        ObjectMapper objectMapper = new ObjectMapper();
        // The same mapper that serializes the payload parses the reply later.
        byte[] body = objectMapper.writeValueAsBytes(payload);

        try {
            // targetUrl and uriInfo are passed as null, so only the instance id and targetPath
            // describe the target. Try-with-resources closes the Response on every exit, including
            // when an ActionException is thrown.
            try (final Response response = flowServiceTracker.getService().doPost(flowInstanceId, targetPath, null, null, headers, userSession, body)) {
                final Object entity = response.getEntity();
                final int status = response.getStatus();
                final MediaType contentType = response.getMediaType();

                // 1. CHECK FOR NON-JSON ERROR RESPONSES (e.g., HTML error pages)
                if (status >= 400 && contentType != null && !contentType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                    // Only 4xx/5xx replies with a declared non-JSON type end up here. A JSON error
                    // reply goes on to parsing and returns failure(msg). An error reply with no
                    // content type also goes to parsing and fails there if its body is not JSON.
                    String errorBodyAsString = "Could not read error body.";
                    if (response.hasEntity()) {
                        try {
                            final byte[] responseBytes = readEntityAsBytes(entity);
                            errorBodyAsString = new String(responseBytes, StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            // A read failure is only logged, so the downstream status is still
                            // reported with the fallback text.
                            LOGGER.error("Failed to manually read response body as string.", e);
                        }
                    }
                    LOGGER.error("Downstream service returned an error. Status: {}, Body: {}", status, errorBodyAsString);
                    throw new ActionException(CoreErrorCode.ACTION_DOWNSTREAM_ERROR, "CORE_ERROR_ACTION_DOWNSTREAM_SERVICE_FAILED", MapUtil.mapOf("status", status, "responseBody", errorBodyAsString, "actionIdentifier", actionIdentifier));
                }

                // 2. PARSE RESPONSE
                Map<String, Object> json;
                try {
                    byte[] responseBytes = readEntityAsBytes(entity);
                    // A body that cannot be read or is not a JSON object becomes
                    // ACTION_EXECUTION_ERROR, even when the status was 2xx.
                    json = objectMapper.readValue(responseBytes, Map.class);
                } catch (Exception e) {
                    LOGGER.error("Failed to parse downstream response as JSON, status was: {}", status, e);
                    throw new ActionException(CoreErrorCode.ACTION_EXECUTION_ERROR, "CORE_ERROR_ACTION_RESPONSE_PARSING_FAILED", e);
                }

                // For example, {"msg":"done"} with no "message" key yields "done", and neither key
                // yields "".
                final String msg = json.get("message") != null ? json.get("message").toString() : (json.get("msg") != null ? json.get("msg").toString() : "");
                // String.valueOf lets both the JSON boolean true and the string "TRUE" count as
                // success. A missing key becomes "null", which counts as false.
                final boolean success = "true".equalsIgnoreCase(String.valueOf(json.get("success")));
                // Both conditions must hold. Status 200 with success false, or status 500 JSON
                // with success true, both return failure(msg).
                if (status >= 200 && status < 300 && success) {
                    return ActionResult.success(msg, json);
                }

                return ActionResult.failure(msg);
            }
        } catch (ActionException ae) {
            // Rethrown as it is, so the specific codes set above are not rewrapped as UNEXPECTED
            // by the next catch.
            throw ae;
        } catch (Exception e) {
            LOGGER.error("An unexpected exception occurred while calling the downstream service.", e);
            throw new ActionException(CoreErrorCode.UNEXPECTED, "CORE_ERROR_ACTION_UNEXPECTED_EXCEPTION", MapUtil.mapOf("error", e.getMessage()), e);
        }
    }

    @Override
    public ActionResult stopAction(String referenceId, UserSession userSession, JsonNode payload) {
        return null;
    }

    private String extractFromUrl(final String bpcUrl, final ExtractionMode mode) {
        if (bpcUrl == null || bpcUrl.isBlank()) {
            throw new IllegalArgumentException("Missing bpcUrl.");
        }

        // Group 1 is the instance id, optional group 2 the remaining path.
        final Pattern pattern = Pattern.compile("bpc://[^/]+/([^/]+)(?:/(.*))?");
        final Matcher matcher = pattern.matcher(bpcUrl);

        if (matcher.find()) {
            switch (mode) {
                case INSTANCE_ID:
                    // Always returns Group 1, which is the {id}.
                    return matcher.group(1);

                case REMAINING_PATH:
                    // Always returns Group 2, which is the {path}.
                    // It returns "" (empty string) if the path does not exist.
                    return matcher.group(2) != null ? matcher.group(2) : "";

                default:
                    throw new IllegalArgumentException("Unsupported ExtractionMode: " + mode);
            }
        }

        // If the URL doesn't match the required pattern at all, it's an error.
        throw new IllegalArgumentException("Invalid bpcUrl: " + bpcUrl);
    }

}
