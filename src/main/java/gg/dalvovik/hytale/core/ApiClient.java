/*
 * Talks to a remote command-queue HTTP API: pull posts the currently online identifiers and gets
 * back at most one command, while done and fail report a command's result by its id. Every request
 * is built through baseRequest, which sets the endpoint, timeout, accept type, user agent and
 * token header, and is sent through send, which reads a size-capped body and times the exchange.
 * Unexpected statuses, oversized payloads and network errors become tagged ProtocolOutcome
 * failures rather than exceptions, while InterruptedException propagates to the caller.
 */
package gg.dalvovik.hytale.core;

import gg.dalvovik.hytale.libs.gson.Gson;
import gg.dalvovik.hytale.libs.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ApiClient implements QueueApi {
    /**
     * Both caps are 256 KiB: readBounded enforces the response cap, and pull checks its serialized
     * request against the request cap.
     */
    static final int MAX_RESPONSE_BYTES = 262_144;
    static final int MAX_REQUEST_BYTES = 262_144;
    /**
     * normalizeOnlineIdentifiers accepts at most this many distinct identifiers after trimming and
     * case-insensitive deduplication.
     */
    static final int MAX_ONLINE_IDENTIFIERS = 4_096;
    static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final String QUEUE_PATH = "/v1/commands/queue";

    private final ConnectorConfig config;
    private final String userAgent;
    private final Duration requestTimeout;
    private final HttpClient httpClient;
    private final Gson gson = new Gson();

    public ApiClient(ConnectorConfig config, String executorVersion, String platformVersion) {
        this(config, executorVersion, platformVersion, DEFAULT_REQUEST_TIMEOUT);
    }

    /**
     * Lets the per-request timeout differ from the 10-second default, while the connect timeout
     * stays fixed at 5 seconds.
     */
    ApiClient(
            ConnectorConfig config,
            String executorVersion,
            String platformVersion,
            Duration requestTimeout
    ) {
        this.config = config;
        this.userAgent = "StoreConnector/" + executorVersion + " (hytale/" + platformVersion + ")";
        this.requestTimeout = requestTimeout;
        // Redirects are never followed, so a 3xx reply reaches the status checks and becomes an
        // HTTP_STATUS failure in both pull and callback.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    @Override
    public ProtocolOutcome<ProtocolModels.PulledCommand> pull(Collection<String> onlineIdentifiers)
            throws InterruptedException {
        // This timer is used only for failures that occur before or without a response; answered
        // exchanges report send's own duration instead.
        long startedAt = System.nanoTime();
        try {
            List<String> normalized = normalizeOnlineIdentifiers(onlineIdentifiers);
            byte[] requestBody = gson.toJson(new ProtocolModels.PullRequest(normalized))
                    .getBytes(StandardCharsets.UTF_8);
            // Measured on the encoded UTF-8 bytes, so multibyte identifiers count at their byte
            // length, and an oversized request is never sent.
            if (requestBody.length > MAX_REQUEST_BYTES) {
                return ProtocolOutcome.failure(
                        ProtocolOutcome.Operation.PULL, null, elapsedMillis(startedAt), "REQUEST_TOO_LARGE");
            }

            RawResponse response = send(jsonRequest(QUEUE_PATH + "/pull")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody))
                    .build());
            int status = response.statusCode();
            // 204 means nothing is queued, and 409 is reported as a conflict rather than as a
            // generic failure.
            if (status == 204) {
                return ProtocolOutcome.idle(status, response.durationMillis());
            }
            if (status == 409) {
                return ProtocolOutcome.conflict(
                        ProtocolOutcome.Operation.PULL, status, response.durationMillis());
            }
            if (status != 200) {
                return ProtocolOutcome.failure(
                        ProtocolOutcome.Operation.PULL, status, response.durationMillis(), "HTTP_STATUS");
            }

            try {
                ProtocolModels.PulledCommand command =
                        gson.fromJson(response.body(), ProtocolModels.PulledCommand.class);
                // Gson returns null for an empty body, and an id of zero or below or a missing
                // command is treated the same as unparseable JSON.
                if (command == null || command.id() <= 0 || command.command() == null) {
                    return ProtocolOutcome.failure(
                            ProtocolOutcome.Operation.PULL, status, response.durationMillis(), "INVALID_RESPONSE");
                }
                return ProtocolOutcome.command(command, status, response.durationMillis());
            } catch (JsonParseException malformed) {
                return ProtocolOutcome.failure(
                        ProtocolOutcome.Operation.PULL, status, response.durationMillis(), "INVALID_RESPONSE");
            }
        } catch (ProtocolViolationException failure) {
            // Raised by readBounded for an oversized response; it is caught ahead of the general
            // IOException branch so it gets its own reason code.
            return ProtocolOutcome.failure(
                    ProtocolOutcome.Operation.PULL, null, elapsedMillis(startedAt), "PROTOCOL_FAILURE");
        } catch (IOException failure) {
            return ProtocolOutcome.failure(
                    ProtocolOutcome.Operation.PULL, null, elapsedMillis(startedAt), "NETWORK_ERROR");
        }
    }

    @Override
    public ProtocolOutcome<Void> done(long commandId) throws InterruptedException {
        // done sends no body, so it uses baseRequest without the JSON Content-Type that fail adds
        // for its reason payload.
        HttpRequest request = baseRequest(QUEUE_PATH + "/" + commandId + "/done")
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return callback(ProtocolOutcome.Operation.DONE, request);
    }

    @Override
    public ProtocolOutcome<Void> fail(long commandId, String reason) throws InterruptedException {
        HttpRequest request = jsonRequest(QUEUE_PATH + "/" + commandId + "/fail")
                .POST(HttpRequest.BodyPublishers.ofString(
                        gson.toJson(new ProtocolModels.FailureRequest(reason)), StandardCharsets.UTF_8))
                .build();
        return callback(ProtocolOutcome.Operation.FAIL, request);
    }

    private ProtocolOutcome<Void> callback(ProtocolOutcome.Operation operation, HttpRequest request)
            throws InterruptedException {
        long startedAt = System.nanoTime();
        try {
            RawResponse response = send(request);
            int status = response.statusCode();
            // Unlike pull, any 2xx status acknowledges a callback, so both 200 and 204 count as
            // success.
            if (status >= 200 && status < 300) {
                return ProtocolOutcome.acknowledged(operation, status, response.durationMillis());
            }
            if (status == 409) {
                return ProtocolOutcome.conflict(operation, status, response.durationMillis());
            }
            return ProtocolOutcome.failure(operation, status, response.durationMillis(), "HTTP_STATUS");
        } catch (ProtocolViolationException failure) {
            return ProtocolOutcome.failure(operation, null, elapsedMillis(startedAt), "PROTOCOL_FAILURE");
        } catch (IOException failure) {
            return ProtocolOutcome.failure(operation, null, elapsedMillis(startedAt), "NETWORK_ERROR");
        }
    }

    Duration connectTimeout() {
        // The constructor always sets a connect timeout, so orElseThrow does not find it empty.
        return httpClient.connectTimeout().orElseThrow();
    }

    private HttpRequest.Builder jsonRequest(String path) {
        return baseRequest(path).header("Content-Type", "application/json");
    }

    private HttpRequest.Builder baseRequest(String path) {
        return HttpRequest.newBuilder(endpoint(path))
                .timeout(requestTimeout)
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .header("X-Server-Token", config.serverToken());
    }

    private URI endpoint(String path) {
        String base = config.apiUrl().toString();
        // One trailing slash is dropped so the path's leading slash isn't doubled: a base ending
        // in "/api/" plus "/v1/commands/queue/pull" gives ".../api/v1/commands/queue/pull".
        String normalized = base.endsWith("/")
                ? base.substring(0, base.length() - 1) + path
                : base + path;
        return URI.create(normalized);
    }

    // Deduplicates case-insensitively while keeping the first spelling seen.
    private static List<String> normalizeOnlineIdentifiers(Collection<String> identifiers) {
        // Null entries and blank strings are skipped; the limit is checked after each add, so the
        // 4,097th distinct identifier throws IllegalArgumentException, which propagates out of
        // pull.
        Objects.requireNonNull(identifiers, "onlineIdentifiers");
        ArrayList<String> normalized = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (String candidate : identifiers) {
            if (candidate == null) {
                continue;
            }
            String identifier = candidate.trim();
            // Locale.ROOT keeps the key independent of the default locale; " Steve " is kept as
            // "Steve" and a later "steve" is dropped.
            if (identifier.isEmpty() || !seen.add(identifier.toLowerCase(Locale.ROOT))) {
                continue;
            }
            normalized.add(identifier);
            if (normalized.size() > MAX_ONLINE_IDENTIFIERS) {
                throw new IllegalArgumentException("onlineIdentifiers exceeds 4096 entries");
            }
        }
        return List.copyOf(normalized);
    }

    private RawResponse send(HttpRequest request) throws IOException, InterruptedException {
        long startedAt = System.nanoTime();
        // The body arrives as a stream so it can be read with a cap; try-with-resources closes it
        // whether or not the cap is exceeded.
        HttpResponse<InputStream> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            return new RawResponse(response.statusCode(), readBounded(body), elapsedMillis(startedAt));
        }
    }

    private static String readBounded(InputStream input) throws IOException {
        // Reading one byte past the cap separates a body of exactly 262,144 bytes, which is
        // accepted, from 262,145, which is rejected, without buffering the whole stream.
        byte[] bytes = input.readNBytes(MAX_RESPONSE_BYTES + 1);
        if (bytes.length > MAX_RESPONSE_BYTES) {
            throw new ProtocolViolationException("API response exceeded 256 KiB");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static long elapsedMillis(long startedAt) {
        // Clamped at zero so a reported duration is never negative.
        return Math.max(0L, Duration.ofNanos(System.nanoTime() - startedAt).toMillis());
    }

    /**
     * Holds the status, the decoded body and the duration measured in send after the stream has
     * been closed.
     */
    private record RawResponse(int statusCode, String body, long durationMillis) {}
}
