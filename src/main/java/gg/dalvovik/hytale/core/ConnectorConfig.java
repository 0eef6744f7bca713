/*
 * Holds the validated connector settings: server token, API base URL, poll interval and debug
 * flag. Values can be passed to the constructor directly or come from a Properties object or a
 * UTF-8 properties file, and every path ends in the compact constructor, which trims the token,
 * checks the URL's scheme and shape, and bounds the interval.
 */
package gg.dalvovik.hytale.core;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

public record ConnectorConfig(
        String serverToken,
        URI apiUrl,
        int pollIntervalSeconds,
        boolean debug
) {
    private static final int DEFAULT_POLL_INTERVAL_SECONDS = 15;
    private static final URI DEFAULT_API_URL = URI.create("https://api.connector.example");
    private static final int MIN_POLL_INTERVAL_SECONDS = 5;
    private static final int MAX_POLL_INTERVAL_SECONDS = 600;

    /**
     * The poll interval must be 5 to 600 inclusive, so 4 or 601 throw.
     */
    public ConnectorConfig {
        serverToken = requireToken(serverToken);
        apiUrl = requireSafeApiUrl(apiUrl);
        if (pollIntervalSeconds < MIN_POLL_INTERVAL_SECONDS
                || pollIntervalSeconds > MAX_POLL_INTERVAL_SECONDS) {
            throw new IllegalArgumentException("pollIntervalSeconds must be between 5 and 600");
        }
    }

    public static ConnectorConfig from(Properties properties) {
        Objects.requireNonNull(properties, "properties");
        String token = properties.getProperty("serverToken");
        // Missing keys fall back to the default URL, 15 seconds and debug off; a missing token is
        // passed on as null and rejected by the constructor.
        String rawApiUrl = properties.getProperty("apiUrl", DEFAULT_API_URL.toString()).trim();
        String rawInterval = properties.getProperty(
                "pollIntervalSeconds", Integer.toString(DEFAULT_POLL_INTERVAL_SECONDS));
        int interval;
        try {
            interval = Integer.parseInt(rawInterval.trim());
        } catch (NumberFormatException invalidInterval) {
            throw new IllegalArgumentException("pollIntervalSeconds must be a number", invalidInterval);
        }
        // parseBoolean yields true only for "true" in any letter case, so "yes" or "1" leave debug
        // off.
        boolean debug = Boolean.parseBoolean(properties.getProperty("debug", "false").trim());
        // URI.create throws IllegalArgumentException for a malformed URL, the same exception type
        // the other checks use.
        return new ConnectorConfig(token, URI.create(rawApiUrl), interval, debug);
    }

    public static ConnectorConfig load(Path path) throws IOException {
        return from(loadProperties(path));
    }

    public static Optional<ConnectorConfig> loadIfConfigured(Path path) throws IOException {
        Properties properties = loadProperties(path);
        String token = properties.getProperty("serverToken");
        // Only a missing or blank token yields empty; a token combined with a bad URL or interval
        // still throws from from.
        return token == null || token.isBlank() ? Optional.empty() : Optional.of(from(properties));
    }

    private static Properties loadProperties(Path path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static String requireToken(String token) {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("serverToken is required");
        }
        return token.trim();
    }

    private static URI requireSafeApiUrl(URI apiUrl) {
        Objects.requireNonNull(apiUrl, "apiUrl");
        String scheme = apiUrl.getScheme();
        String host = apiUrl.getHost();
        // Relative URLs and URLs carrying user info such as "user:pass@" are rejected before the
        // scheme is checked.
        if (scheme == null || host == null || apiUrl.getUserInfo() != null) {
            throw new IllegalArgumentException("apiUrl must be an absolute URL without user info");
        }
        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        boolean loopback = isLoopback(host);
        // Plain HTTP is accepted only for loopback hosts such as localhost or [::1]; any other
        // host must use HTTPS, and the scheme comparison ignores case.
        if (!normalizedScheme.equals("https")
                && !(normalizedScheme.equals("http") && loopback)) {
            throw new IllegalArgumentException("apiUrl must use HTTPS outside loopback");
        }
        if (apiUrl.getQuery() != null || apiUrl.getFragment() != null) {
            throw new IllegalArgumentException("apiUrl must not contain a query or fragment");
        }
        return apiUrl;
    }

    private static boolean isLoopback(String host) {
        // URI.getHost() returns IPv6 literals enclosed in brackets.
        if (host.length() >= 2 && host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        // Only these exact spellings count as loopback; other 127.x addresses or IPv6 forms
        // written differently are treated as remote.
        return host.equalsIgnoreCase("localhost")
                || host.equals("127.0.0.1")
                || host.equals("::1")
                || host.equals("0:0:0:0:0:0:0:1");
    }
}
