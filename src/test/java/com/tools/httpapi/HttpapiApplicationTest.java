/*
 * Runs the application end to end against fake servers. One health server answers UP and the other
 * DOWN, and a fake Consul lists five services on /v1/agent/services. HttpapiApplication.main is
 * started on a daemon thread, with the consul system property pointing at the fake Consul. The
 * test then polls /metrics until the body is non-empty and expects exactly two lines: db and the
 * services with null or empty Meta must be absent. It also checks the Prometheus text content
 * type.
 */
package com.tools.httpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class HttpapiApplicationTest {

    @Test
    void startPollsConsulAndServesTheMetrics() throws Exception {
        HttpServer up = GetHTTPStatusTest.serve("/actuator/health", "{\"status\":\"UP\"}");
        HttpServer down = GetHTTPStatusTest.serve("/actuator/health", "{\"status\":\"DOWN\"}");
        int upPort = up.getAddress().getPort();
        // The body is a JSON object keyed by service id. db uses the UP port and actuator meta, so
        // its expected absence cannot come from a failed health check.
        byte[] services = ("{"
                + service("app.web.1", upPort, "{\"health\":\"actuator\"}") + ","
                + service("app-down", down.getAddress().getPort(), "{\"health\":\"actuator\"}") + ","
                + service("db", upPort, "{\"health\":\"actuator\"}") + ","
                + service("app-nullmeta", upPort, "null") + ","
                + service("app-nometa", upPort, "{}") + "}").getBytes(StandardCharsets.UTF_8);
        // Consul fails the first poll with an error status; the next poll must still run
        AtomicInteger polls = new AtomicInteger();
        // No pairs are passed, so the server starts with no contexts and the Consul context is
        // added to the running server.
        HttpServer consul = GetHTTPStatusTest.serve();
        consul.createContext("/v1/agent/services", exchange -> {
            // Only the first request, at count 0, gets status 500. The same body is sent either
            // way.
            exchange.sendResponseHeaders(polls.getAndIncrement() == 0 ? 500 : 200, services.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(services);
            }
        });
        try {
            // The property is set before main starts, so it is in place from the application's
            // first moment.
            System.setProperty("consul", "127.0.0.1:" + consul.getAddress().getPort());
            String port = GetHTTPStatusTest.freePort();
            // The thread is a daemon so that the still-running application does not keep the JVM
            // alive after the test.
            Thread app = new Thread(() -> {
                try {
                    HttpapiApplication.main(new String[] {"--server.port=" + port});
                } catch (Exception ex) {
                    // Runnable cannot throw checked exceptions, so they are wrapped.
                    throw new RuntimeException(ex);
                }
            });
            app.setDaemon(true);
            app.start();

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build();
            HttpResponse<String> response = null;
            // The loop retries every 250 ms for up to 40 seconds. This covers both the server not
            // yet listening and metrics not yet gathered after the failed first poll.
            for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; Thread.sleep(250)) {
                try {
                    response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    if (!response.body().isEmpty()) {
                        break;
                    }
                } catch (java.io.IOException notStartedYet) {
                    // the server is not listening yet: try again
                }
            }
            // Comparing sets ignores line order. Dots in app.web.1 become underscores, while
            // app-down keeps its hyphen.
            assertEquals(Set.of("app_status_app_web_1 1", "app_status_app-down 0"), Set.of(response.body().split("\n")));
            String contentType = response.headers().firstValue("Content-Type").orElse("");
            // version=0.0.4 is the Prometheus text exposition format version.
            assertTrue(contentType.startsWith("text/plain") && contentType.contains("version=0.0.4"), contentType);
        } finally {
            consul.stop(0);
            up.stop(0);
            down.stop(0);
        }
    }

    /**
     * Builds one "id": {...} entry with ID and Service both set to id, empty Tags, the raw meta
     * JSON inserted as-is and a loopback Address.
     */
    private static String service(String id, int port, String meta) {
        return "\"" + id + "\":{\"ID\":\"" + id + "\",\"Service\":\"" + id + "\",\"Tags\":[],\"Meta\":" + meta
                + ",\"Port\":" + port + ",\"Address\":\"127.0.0.1\"}";
    }
}
