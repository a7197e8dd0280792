/*
 * Builds audit entries and indexes them into OpenSearch, using the OpenSearchService found in the
 * OSGi registry of this class's bundle. info and error fill only level, category and message,
 * while UserAuditLog calls write with a user and an action as well. Every entry goes to the
 * application log first, so it is kept there even when no service is registered or indexing fails.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Audit entries of the program itself, written to the {@code bpc-auditlog} index.
 */
public final class SystemAuditLog {

    private static final Logger LOGGER = LogManager.getLogger(SystemAuditLog.class);
    /**
     * Shared by all calls and used only to turn oldValue and newValue into plain maps, lists or
     * scalars for the index document.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static final String AUDITLOG_INDEX = "bpc-auditlog";

    private SystemAuditLog() {
    }

    public static void info(String category, String message) {
        write("INFO", category, null, null, message, null, null);
    }

    public static void error(String category, String message) {
        write("ERROR", category, null, null, message, null, null);
    }

    /**
     * An error with the data it concerns and a detail text.
     */
    public static void error(String category, String message, Object data, String detail) {
        // write has no separate slots for these, so data lands in the oldValue field and detail in
        // newValue.
        write("ERROR", category, null, null, message, data, detail);
    }

    /**
     * Writes one entry; a failure is logged, never thrown.
     */
    static void write(String level, String category, String user, String action, String message, Object oldValue, Object newValue) {
        LOGGER.info("{} {} {} {} {}", level, category, user, action, message);
        // Outside an OSGi framework getBundle yields null, and a bundle that is not started has no
        // context; both cases end in the log-only return below.
        Bundle bundle = FrameworkUtil.getBundle(SystemAuditLog.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        ServiceReference<OpenSearchService> reference = context == null ? null : context.getServiceReference(OpenSearchService.class);
        if (reference == null) {
            LOGGER.warn("No OpenSearch service: the audit entry is only logged.");
            return;
        }
        try {
            OpenSearchService oss = context.getService(reference);
            // The callback that creates the managed index is handed to prepareUsing on every
            // write, not once per run.
            oss.getIndexState(AUDITLOG_INDEX).prepareUsing(o -> o.getManagedIndicesHandler().createManagedIndex(AUDITLOG_INDEX));
            Map<String, Object> entry = new HashMap<>();
            entry.put("timestamp", Instant.now().toString());
            entry.put("level", level);
            entry.put("category", category);
            entry.put("user", user);
            entry.put("action", action);
            entry.put("message", message);
            // convertValue of null gives null, so an absent value is stored as a null field.
            entry.put("oldValue", OBJECT_MAPPER.convertValue(oldValue, Object.class));
            entry.put("newValue", OBJECT_MAPPER.convertValue(newValue, Object.class));
            oss.getClient().index(new IndexRequest(AUDITLOG_INDEX).source(entry), RequestOptions.DEFAULT);
        } catch (Exception ex) {
            // Any failure here, including a null service or an indexing error, is logged with the
            // message and swallowed, so callers never get an exception.
            LOGGER.error("Failed to write the audit entry '{}'.", message, ex);
        } finally {
            // Releases the service obtained above, and runs even when getService or the indexing
            // threw.
            context.ungetService(reference);
        }
    }
}
