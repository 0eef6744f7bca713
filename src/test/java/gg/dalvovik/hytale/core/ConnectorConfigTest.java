/*
 * Checks how ConnectorConfig turns a Properties set into a validated config. from applies
 * defaults, trims values and throws IllegalArgumentException on a value out of bounds.
 * loadIfConfigured reads a file and tells an unconfigured file, which gives empty, from a
 * configured but invalid one, which throws. The bundled config.properties template is tested
 * directly, so it must stay an unconfigured file.
 */
package gg.dalvovik.hytale.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorConfigTest {
    @Test
    void acceptsDefaultsAndLoopbackHttp() {
        var properties = new Properties();
        // Only a padded token is set. The expected record shows it trimmed, plus the defaults: the
        // https API URL, a 15-second interval and debug off.
        properties.setProperty("serverToken", " token ");
        assertEquals(new ConnectorConfig("token", URI.create("https://api.connector.example"), 15, false),
                ConnectorConfig.from(properties));
        // putAll over the same set keeps the token. Plain http is accepted for the IPv6 loopback
        // address, the padded 600 is trimmed and kept as the top of the range, and debug parses
        // TRUE ignoring case.
        properties.putAll(Map.of("apiUrl", "http://[::1]:8080", "pollIntervalSeconds", " 600 ", "debug", "TRUE"));
        assertEquals(new ConnectorConfig("token", URI.create("http://[::1]:8080"), 600, true),
                ConnectorConfig.from(properties));
    }

    @Test
    void rejectsInvalidValues() {
        assertRejected("serverToken", " ");
        // Plain http is refused for a host that is not loopback.
        assertRejected("apiUrl", "http://shop.example");
        // 4 and 601 fall outside the accepted interval, and 600 above shows that its top is
        // inclusive.
        assertRejected("pollIntervalSeconds", "4");
        assertRejected("pollIntervalSeconds", "601");
        assertRejected("pollIntervalSeconds", "abc");
        // Each of these URLs fails for a different reason: user info, a query string, and a
        // missing scheme.
        assertRejected("apiUrl", "https://user@shop.example");
        assertRejected("apiUrl", "https://shop.example?x=1");
        assertRejected("apiUrl", "shop.example");
    }

    @Test
    void templateLeavesConnectorUnconfigured(@TempDir Path directory) throws IOException {
        var file = directory.resolve("config.properties");
        // The template ships as the /config.properties classpath resource, and copying it
        // unchanged must leave the connector unconfigured rather than failing.
        try (InputStream template = getClass().getResourceAsStream("/config.properties")) {
            Files.copy(template, file);
        }
        assertEquals(Optional.empty(), ConnectorConfig.loadIfConfigured(file));
        // A token makes the file count as configured, so the bad interval now throws instead of
        // giving empty.
        Files.writeString(file, "serverToken=token\npollIntervalSeconds=abc\n");
        assertThrows(IllegalArgumentException.class, () -> ConnectorConfig.loadIfConfigured(file));
    }

    private static void assertRejected(String key, String value) {
        var properties = new Properties();
        // A valid token is set first so that only the key under test can cause the rejection.
        // setProperty replaces the token when that key is serverToken.
        properties.setProperty("serverToken", "token");
        properties.setProperty(key, value);
        assertThrows(IllegalArgumentException.class, () -> ConnectorConfig.from(properties), key + "=" + value);
    }
}
