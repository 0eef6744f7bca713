/*
 * Runs ApiClient against a real HTTP server on loopback, whose reply status and body each test
 * sets. It checks both the outcome the client returns and the raw request the server saw. The
 * handler records each request as path, X-Server-Token header and body, joined by spaces, so one
 * string comparison covers route, token and JSON payload. Each test gets a fresh server on a free
 * port and a client pointed at it, and the server is stopped after the test.
 */
package gg.dalvovik.hytale.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApiClientTest {
    /**
     * The server's handler thread writes to this list while the test thread reads it, hence a
     * concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because respond sets status and body on the test thread while the handler reads
     * them on the server's thread. Status starts at 0, and every test calls respond before the
     * client sends anything.
     */
    private volatile int status;
    private volatile String body = "";
    private HttpServer server;
    private ApiClient client;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back below through getAddress, so runs
        // never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Server-Token")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body at all, while 0 would mean a chunked
            // body of unknown length, so an empty body is sent as -1, matching the 204 replies.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (var out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        var apiUrl = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The 5 is the poll interval in seconds, the lowest value ConnectorConfigTest lets
        // through, since 4 is rejected there. Debug is off.
        client = new ApiClient(new ConnectorConfig("token", apiUrl, 5, false), "1.0.0", "test");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void pullSendsOnlineNamesAndParsesCommand() throws InterruptedException {
        respond(200, "{\"id\":7,\"command\":\"say hi\"}");
        // The list mixes a variant of Alice differing only by case and spaces, plus a blank entry.
        // The expected body holds only Alice and Bob, so the client is expected to trim names,
        // drop blanks and keep the first of names equal ignoring case.
        var outcome = client.pull(List.of("Alice", " alice ", "Bob", " "));
        assertEquals(ProtocolOutcome.Type.COMMAND, outcome.type());
        assertEquals(new ProtocolModels.PulledCommand(7, "say hi"), outcome.body());
        // Exactly one request is expected, to the pull route, carrying the configured token and a
        // JSON object of the filtered names.
        assertEquals(List.of("/v1/commands/queue/pull token {\"onlineIdentifiers\":[\"Alice\",\"Bob\"]}"), requests);
    }

    @Test
    void pullOutcomeFollowsStatusAndBody() throws InterruptedException {
        // Each row maps a status and body to an outcome: 204 is idle, 409 is a conflict with no
        // failure category, and 503 is an HTTP_STATUS failure. A 200 whose body is not JSON, or
        // whose id is 0, is an INVALID_RESPONSE failure.
        assertPull(204, "", ProtocolOutcome.Type.IDLE, null);
        assertPull(409, "", ProtocolOutcome.Type.CONFLICT, null);
        assertPull(503, "", ProtocolOutcome.Type.FAILURE, "HTTP_STATUS");
        assertPull(200, "{not json", ProtocolOutcome.Type.FAILURE, "INVALID_RESPONSE");
        assertPull(200, "{\"id\":0,\"command\":\"say hi\"}", ProtocolOutcome.Type.FAILURE, "INVALID_RESPONSE");
        // A body of MAX_RESPONSE_BYTES + 1 spaces is one byte over the limit, and it must come
        // back as PROTOCOL_FAILURE rather than as a parse failure.
        assertPull(200, " ".repeat(ApiClient.MAX_RESPONSE_BYTES + 1), ProtocolOutcome.Type.FAILURE, "PROTOCOL_FAILURE");
        // Stopping the server closes the port, so the last pull cannot connect and must return a
        // NETWORK_ERROR outcome rather than throw.
        server.stop(0);
        assertPull(200, "", ProtocolOutcome.Type.FAILURE, "NETWORK_ERROR");
    }

    @Test
    void callbacksAcceptAny2xxAndTellConflictFromFailure() throws InterruptedException {
        // Callbacks give ACKNOWLEDGED on a 2xx even with no body, CONFLICT on 409, and an
        // HTTP_STATUS failure on 500.
        respond(204, "");
        assertEquals(ProtocolOutcome.Type.ACKNOWLEDGED, client.done(3).type());
        respond(409, "");
        assertEquals(ProtocolOutcome.Type.CONFLICT, client.fail(4, "INVALID_COMMAND").type());
        respond(500, "");
        assertEquals("HTTP_STATUS", client.done(5).failureCategory());
        // done sends an empty body while fail sends its reason as JSON, and each request carries
        // the token.
        assertEquals(List.of("/v1/commands/queue/3/done token ",
                "/v1/commands/queue/4/fail token {\"reason\":\"INVALID_COMMAND\"}",
                "/v1/commands/queue/5/done token "), requests);
    }

    private void respond(int newStatus, String newBody) {
        status = newStatus;
        body = newBody;
    }

    /**
     * The status and body serve as the assertion message, so a failing row of the table names
     * itself.
     */
    private void assertPull(int newStatus, String newBody, ProtocolOutcome.Type type, String category)
            throws InterruptedException {
        respond(newStatus, newBody);
        var outcome = client.pull(List.of("Alice"));
        assertEquals(type, outcome.type(), newStatus + " " + newBody);
        assertEquals(category, outcome.failureCategory(), newStatus + " " + newBody);
    }
}
