package gg.dalvovik.hytale.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import gg.dalvovik.hytale.libs.gson.Gson;
import gg.dalvovik.stubs.queue.QueueApiServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plugin as the server does and reads what reaches the console. */
class DalvovikHytalePluginTest {
    /**
     * The whole status reply expected while the connector is stopped: a single line, with no poll
     * yet, no backoff and nothing pending.
     */
    private static final String STOPPED_STATUS = "Dalvovik 1.0.0 | Hytale 2026.1.0 | State: STOPPED | Last poll: never"
            + " | Backoff: 0s | Callback pending: false | HTTP operation: none | HTTP: none";
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Kept so that stop can put the real stdout back.
     */
    private final PrintStream standardOut = System.out;
    @TempDir
    Path dataDirectory;
    private DalvovikHytalePlugin plugin;
    private QueueApiServer queueApi;

    @BeforeEach
    void captureConsole() {
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        // Every test calls load, so plugin is always set here; queueApi exists only in tests that
        // started one.
        plugin.shutdown();
        if (queueApi != null) {
            queueApi.stop();
        }
        System.setOut(standardOut);
    }

    @Test
    void loadCopiesTemplateOnceAndStartsOnlyWhenConfigured() throws IOException {
        // The first load finds no config file, writes the template with an empty serverToken and
        // reports CONNECTOR_NOT_CONFIGURED, with an ANSI reset code after the prefix.
        load();
        assertTrue(output().contains("[Dalvovik]\u001B[0m CONNECTOR_NOT_CONFIGURED"));
        assertTrue(Files.readString(config()).contains("\nserverToken=\n"));
        plugin.shutdown();

        // A second load must leave an existing file byte for byte, even an invalid one, and
        // CONFIG_INVALID names the exception class.
        Files.writeString(config(), "serverToken=token\npollIntervalSeconds=abc\n");
        load();
        assertEquals("serverToken=token\npollIntervalSeconds=abc\n", Files.readString(config()));
        assertTrue(output().contains("CONFIG_INVALID (IllegalArgumentException)"));
    }

    @Test
    void queuedCommandRunsForOnlinePlayerAndIsReported() throws Exception {
        // Universe is a process-wide singleton, so Alice stays online for the rest of the JVM run.
        Universe.get().addPlayer(new PlayerRef("Alice"));
        // Ids follow line order. #1 waits for carol, who is never online, so it is never handed
        // out. #2 waits for alice, who matches Alice ignoring case, and its slash is dropped
        // before it runs. #3 is unknown to CommandManager, so its dispatch is rejected and
        // reported through fail.
        startQueueApi("@carol dalvovik status\n@alice /dalvovik status\nnosuchcommand\n");
        // With debug on, the HTTP operation lines are expected in the output as well.
        Files.writeString(config(), configFor(queueApi) + "debug=true\n");
        load();
        // The queue hands out one command per pull, so the fail of #3 follows the processing of
        // #2, and waiting for it covers every line checked below.
        await("POST /v1/commands/queue/3/fail -> 200");
        assertTrue(output().contains("Executed command #2: dalvovik status"));
        assertTrue(output().contains("Processed command #2: dalvovik status"));
        assertTrue(output().contains("Rejected command #3: nosuchcommand (LOCAL_DISPATCH_REJECTED)"));
        assertTrue(output().contains("HTTP operation=PULL status=200"));
        assertFalse(output().contains("#1 dalvovik status: HANDED_OUT"));
    }

    @Test
    void statusCommandShowsOneLine() throws IOException {
        load();
        // The bare command and the status subcommand must give the same single line.
        assertEquals(STOPPED_STATUS, run("dalvovik"));
        assertEquals(STOPPED_STATUS, run("dalvovik status"));
    }

    @Test
    void reloadRejectsInvalidFileThenStartsConnector() throws Exception {
        load();
        Files.writeString(config(), "serverToken=token\npollIntervalSeconds=abc\n");
        String rejected = run("dalvovik reload");
        // A reload with an invalid file is refused, the exception class is named, and the reply's
        // last line says the reload failed.
        assertTrue(rejected.contains("RELOAD_REJECTED (IllegalArgumentException)"));
        assertTrue(rejected.endsWith("Dalvovik reload failed: invalid configuration."));
        // The queue is empty, so the first pull after the reload answers 204.
        startQueueApi("");
        Files.writeString(config(), configFor(queueApi));
        String reloaded = run("dalvovik reload");
        assertTrue(reloaded.contains("CONNECTOR_STARTED"));
        assertTrue(reloaded.contains("Dalvovik configuration reloaded."));
        await("POST /v1/commands/queue/pull -> 204");
        assertTrue(run("dalvovik status").contains("State: RUNNING"));
    }

    /**
     * Follows the same order as StandInServer: read the manifest from the classpath with the
     * relocated Gson, build the plugin from the manifest and data folder, then call setup and
     * start.
     */
    private void load() throws IOException {
        PluginManifest manifest;
        try (var reader = new InputStreamReader(
                getClass().getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = new Gson().fromJson(reader, PluginManifest.class);
        }
        plugin = new DalvovikHytalePlugin(new JavaPluginInit(manifest, dataDirectory));
        plugin.setup();
        plugin.start();
    }

    private void startQueueApi(String queue) throws IOException {
        // The queue file sits in the data folder. Port 0 picks a free port, and the token matches
        // the one configFor writes.
        Path queueFile = Files.writeString(dataDirectory.resolve("queue.txt"), queue);
        queueApi = new QueueApiServer(0, "token", queueFile);
        queueApi.start();
    }

    private static String configFor(QueueApiServer api) {
        return "serverToken=token\napiUrl=http://127.0.0.1:" + api.port() + "\n";
    }

    private Path config() {
        return dataDirectory.resolve("config.properties");
    }

    /**
     * Resets the buffer first, so the result holds only what was printed while this command ran,
     * trimmed. The future that handleCommand returns is ignored.
     */
    private String run(String line) {
        console.reset();
        CommandManager.get().handleCommand(ConsoleSender.INSTANCE, line);
        return output().trim();
    }

    private String output() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /**
     * Polls every 100 ms for up to 100 tries, about ten seconds, because the output arrives while
     * the test waits. The final assert uses the text as its message.
     */
    private void await(String text) throws InterruptedException {
        for (int tries = 0; tries < 100 && !output().contains(text); tries++) {
            Thread.sleep(100);
        }
        assertTrue(output().contains(text), text);
    }
}
