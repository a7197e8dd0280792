/*
 * Contract of the services that start and stop actions addressed by bpc URLs. The host part of the
 * URL picks the service through PROPERTY_BPC_URL_HOST, which CoreActivator sets to the ids of the
 * backend connections module and the flow module. stopAction names the running action by a
 * reference id rather than by a URL.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.action.ActionPayload;
import de.solnotor.bpc.api.action.ActionResult;
import de.solnotor.bpc.api.action.exception.ActionException;
import de.solnotor.bpc.api.auth.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.StreamingOutput;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Runs actions given by a {@code bpc://<host>/<instanceId>/<path>} URL. Each service is registered
 * with the property {@link #PROPERTY_BPC_URL_HOST} naming the host part that it serves.
 */
public interface ActionService {

    String PROPERTY_BPC_URL_HOST = "bpcUrlHost";

    ActionResult startAction(String actionIdentifier, String bpcUrl, UserSession userSession, ActionPayload payload, HttpHeaders headers)
            throws JsonProcessingException, ActionException;

    ActionResult stopAction(String referenceId, UserSession userSession, JsonNode payload);

    /**
     * The bytes of a proxied response's entity, the streamed body; none for null.
     */
    default byte[] readEntityAsBytes(Object entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (entity != null) {
            ((StreamingOutput) entity).write(out);
        }
        return out.toByteArray();
    }
}
