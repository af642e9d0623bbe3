/*
 * Tests GetHTTPStatus against throwaway local servers. serve builds a loopback HTTP server from
 * alternating path and body pairs, and freePort finds a port that nothing listens on. The test
 * expects "app_status_svc 1" only when the body is JSON with status UP. A DOWN body, a non-JSON
 * body, a refused connection and a listener that never answers are each expected to give
 * "app_status_svc 0".
 */
package com.tools.httpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

public class GetHTTPStatusTest {

    /** Starts a server on 127.0.0.1 that answers each path with the body given after it. */
    static HttpServer serve(String... pathsAndBodies) throws Exception {
        // Port 0 lets the OS choose a free port, so callers read the real one back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments are read two at a time. With no arguments, the server starts with no contexts.
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndBodies[i], exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The exact body length is declared up front, so the whole array must be written
                // before the stream closes.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    static String freePort() throws Exception {
        // The socket is closed on return, which leaves a port that was just free with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    @Test
    void statusUpGivesOneAnythingElseGivesZero() throws Exception {
        HttpServer server = serve("/up", "{\"status\":\"UP\"}", "/down", "{\"status\":\"DOWN\"}", "/bad", "not json");
        try {
            String port = String.valueOf(server.getAddress().getPort());
            assertEquals("app_status_svc 1", new GetHTTPStatus("127.0.0.1", port, "/up", "svc").call());
            assertEquals("app_status_svc 0", new GetHTTPStatus("127.0.0.1", port, "/down", "svc").call());
            assertEquals("app_status_svc 0", new GetHTTPStatus("127.0.0.1", port, "/bad", "svc").call());
            // Nothing listens on this port, so the connection is refused.
            assertEquals("app_status_svc 0", new GetHTTPStatus("127.0.0.1", freePort(), "/up", "svc").call());
        } finally {
            server.stop(0);
        }
        // a listener that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String port = String.valueOf(silent.getLocalPort());
            // The 20-second preemptive limit fails the test if the call hangs instead of giving up
            // and returning 0.
            assertEquals("app_status_svc 0", assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> new GetHTTPStatus("127.0.0.1", port, "/up", "svc").call()));
        }
    }
}
