/*
 * Checks that the error-response builder turns exceptions into JSON responses. The HTTP status
 * comes from the error code or from the exception type. The message is the text key filled with
 * the exception's parameters, in the language picked from Accept-Language. The test waits for the
 * ErrorResponseService through a services tracker and passes that tracker to each builder. A
 * helper builds real CXF HttpHeaders, so the language header is parsed as in a request.
 */
package de.solnotor.bpc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.Test;

class ErrorResponseTest {

    @Test
    void givesTheStatusOfTheErrorCodeAndTheEnglishText() throws Exception {
        // Try-with-resources closes the tracker when the test ends, even after a failed assertion.
        try (BpcServicesTracker<ErrorResponseService> tracker =
                     new BpcServicesTracker<>(TestProgram.get().getBundleContext(), ErrorResponseService.class)) {
            // Blocks until the ErrorResponseService is available or the limit of 30 runs out, so
            // the first build does not race the service's startup.
            tracker.getService(30);

            SystemException notFound = new SystemException(CoreErrorCode.IM_ORG_NOT_FOUND,
                    "CORE_ERROR_IDENTITY_PROVIDER_ORGANISATION_NOT_FOUND", Map.of("orgName", "sales"));
            // A null header object is accepted and yields the English text.
            Response response = ErrorResponse.forException(notFound).languageFrom(null).usingTracker(tracker).build();
            assertEquals(404, response.getStatus());
            assertEquals(MediaType.APPLICATION_JSON_TYPE, response.getMediaType());
            // The entity is a plain map holding the status again, the error code's name, the text
            // with orgName filled in, and the raw parameters.
            assertEquals(Map.of("status", 404, "errorCode", "IM_ORG_NOT_FOUND",
                    "message", "The organisation 'sales' does not exist.", "params", Map.of("orgName", "sales")), response.getEntity());

            ValidationException invalid = new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT,
                    "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MIN_NUMERIC_VALUE",
                    Map.of("field", "identityProvider_sessionExpirationMinutes", "minValue", 0));
            // A header object without Accept-Language must also fall back to English.
            response = ErrorResponse.forException(invalid).languageFrom(acceptLanguage(null)).usingTracker(tracker).build();
            assertEquals(400, response.getStatus());
            // The text puts the field parameter before the colon and the minValue 0 into the
            // sentence.
            assertEquals("identityProvider_sessionExpirationMinutes: The value must be greater than 0.", message(response));

            // French has no bundle, so the English text is used.
            response = ErrorResponse.forException(notFound).languageFrom(acceptLanguage("fr-FR, fr;q=0.9")).usingTracker(tracker).build();
            assertEquals(404, response.getStatus());
            assertEquals("The organisation 'sales' does not exist.", message(response));

            // Literal texts pass through; plain exceptions get their status from their type.
            response = ErrorResponse.forException(new UnsupportedOperationException("Not supported"))
                    .languageFrom(acceptLanguage("de")).usingTracker(tracker).build();
            // UnsupportedOperationException maps to 503. Asking for German leaves the message as
            // given.
            assertEquals(503, response.getStatus());
            assertEquals("Not supported", message(response));
            // Building without languageFrom also works. IllegalArgumentException maps to 400 and
            // IllegalStateException to 500.
            assertEquals(400, ErrorResponse.forException(new IllegalArgumentException("bad")).usingTracker(tracker).build().getStatus());
            assertEquals(500, ErrorResponse.forException(new IllegalStateException("broken")).usingTracker(tracker).build().getStatus());
        }
    }

    /**
     * The entity must be a Map; any other type fails the cast.
     */
    private static Object message(Response response) {
        return ((Map<?, ?>) response.getEntity()).get("message");
    }

    private static HttpHeaders acceptLanguage(String acceptLanguage) {
        // Header names are compared without regard to case, as in HTTP, so the lookup finds
        // Accept-Language in any spelling.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (acceptLanguage != null) {
            headers.put(HttpHeaders.ACCEPT_LANGUAGE, List.of(acceptLanguage));
        }
        Message message = new MessageImpl();
        // HttpHeadersImpl reads its headers from the message's protocol-header map, so an empty
        // map means no Accept-Language at all.
        message.put(Message.PROTOCOL_HEADERS, headers);
        return new HttpHeadersImpl(message);
    }
}
