package de.solnotor.bpc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.solnotor.bpc.core.service.QuartzSchedulerServiceImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

class LauncherTest {

    @Test
    void startsFrameworkAndPublishesRestBaseAddress() throws Exception {
        Launcher launcher = TestProgram.get();

        assertSame(launcher.getBundleContext(),
                FrameworkUtil.getBundle(QuartzSchedulerServiceImpl.class).getBundleContext());

        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(TestProgram.restBase())).build(),
                HttpResponse.BodyHandlers.ofString());
        // answered by the JAX-RS server, not by the HTTP server's own error page
        assertEquals(404, response.statusCode());
        assertEquals("", response.body());
    }
}
