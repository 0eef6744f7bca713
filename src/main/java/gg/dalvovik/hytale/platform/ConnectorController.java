/*
 * Owns the lifecycle of one connector engine: it loads the properties file, creates the engine
 * through a factory, then starts, reloads, reports on and closes it. Every public method is
 * synchronized on the controller, so the engine and terminated fields only change under that lock.
 * start creates an engine only when the file is configured and valid, and a later reload can
 * create one instead. After close, start does nothing and reload only returns a warning.
 */
package gg.dalvovik.hytale.platform;

import com.hypixel.hytale.server.core.Message;

import gg.dalvovik.hytale.core.ApiClient;
import gg.dalvovik.hytale.core.ConnectorConfig;
import gg.dalvovik.hytale.core.ConnectorEngine;
import gg.dalvovik.hytale.core.ConnectorState;
import gg.dalvovik.hytale.core.SafeLog;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public final class ConnectorController implements AutoCloseable {
    private final Path configPath;
    private final String executorVersion;
    private final String platformVersion;
    private final Consumer<String> logger;
    /**
     * The public constructor supplies a factory that builds DefaultEngineHandle; the
     * package-private constructor accepts any other factory, so the controller can run without a
     * real ConnectorEngine.
     */
    private final EngineFactory engineFactory;
    /**
     * Null until an engine is first created, and null again after close.
     */
    private EngineHandle engine;
    /**
     * Set once by close and never cleared; it blocks later starts and reloads.
     */
    private boolean terminated;

    public ConnectorController(Path configPath, String executorVersion, String platformVersion,
            Consumer<String> logger) {
        // The lambda captures both versions, so every engine created later, including one created
        // on reload, builds its ApiClient with the same versions.
        this(configPath, executorVersion, platformVersion, logger,
                (config, log) -> new DefaultEngineHandle(config, executorVersion, platformVersion, log));
    }

    ConnectorController(Path configPath, String executorVersion, String platformVersion, Consumer<String> logger,
            EngineFactory engineFactory) {
        this.configPath = Objects.requireNonNull(configPath, "configPath");
        this.executorVersion = Objects.requireNonNull(executorVersion, "executorVersion");
        this.platformVersion = Objects.requireNonNull(platformVersion, "platformVersion");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.engineFactory = Objects.requireNonNull(engineFactory, "engineFactory");
    }

    public synchronized void start() {
        // Repeated calls are no-ops, both while an engine exists and after close.
        if (terminated || engine != null) {
            return;
        }
        var configured = loadInitial();
        // A missing or invalid file has already been logged by loadInitial; the controller stays
        // without an engine until a reload succeeds.
        if (configured.isEmpty()) {
            return;
        }
        engine = engineFactory.create(configured.orElseThrow(), logger);
        engine.start();
        logStartup();
    }

    public synchronized Message reload() {
        if (terminated) {
            return ChatFormat.text("Dalvovik connector is shutting down.", ChatFormat.WARN);
        }
        try {
            // Any IOException or RuntimeException from loading, creating, starting or reloading is
            // caught below, so the command caller always gets a Message and never an exception.
            var config = ConnectorConfig.load(configPath);
            // When start found no usable configuration, the first successful reload creates and
            // starts the engine and prints the startup banner then.
            if (engine == null) {
                engine = engineFactory.create(config, logger);
                engine.start();
                logStartup();
            } else {
                engine.reload(config);
            }
            return ChatFormat.text("Dalvovik configuration reloaded.", ChatFormat.OK);
        } catch (IOException | RuntimeException failure) {
            logger.accept(SafeLog.failure("RELOAD_REJECTED", failure));
            return ChatFormat.text("Dalvovik reload failed: invalid configuration.", ChatFormat.ERROR);
        }
    }

    public synchronized Message statusText() {
        // Without an engine, the status shown is STOPPED with zero backoff, no pending callback,
        // and "never" and "none" for the empty fields.
        var status = engine == null ? stoppedStatus() : engine.status();
        var lastPoll = status.lastPoll() == null ? "never" : status.lastPoll().toString();
        var operation = status.lastHttpOperation() == null ? "none" : status.lastHttpOperation().toString();
        var httpStatus = status.lastHttpStatus();
        // Duration.toSeconds truncates, so a 1500 ms backoff shows "1s", and a 500 ms backoff
        // shows "0s" in the plain value colour rather than the warning colour.
        var backoffSeconds = status.currentBackoff().toSeconds();
        return Message.join(new Message[]{
                ChatFormat.text("Dalvovik ", ChatFormat.BRAND),
                ChatFormat.text(executorVersion, ChatFormat.VALUE),
                ChatFormat.separator(),
                ChatFormat.text("Hytale ", ChatFormat.LABEL),
                ChatFormat.text(platformVersion, ChatFormat.VALUE),
                ChatFormat.separator(),
                ChatFormat.labeled("State", status.state().name(), ChatFormat.stateColor(status.state())),
                ChatFormat.separator(),
                ChatFormat.labeled("Last poll", lastPoll, status.lastPoll() == null ? ChatFormat.MUTED : ChatFormat.VALUE),
                ChatFormat.separator(),
                ChatFormat.labeled("Backoff", backoffSeconds + "s", backoffSeconds == 0 ? ChatFormat.VALUE : ChatFormat.WARN),
                ChatFormat.separator(),
                ChatFormat.labeled("Callback pending", Boolean.toString(status.callbackPending()),
                        status.callbackPending() ? ChatFormat.WARN : ChatFormat.VALUE),
                ChatFormat.separator(),
                ChatFormat.labeled("HTTP operation", operation, status.lastHttpOperation() == null
                        ? ChatFormat.MUTED : ChatFormat.VALUE),
                ChatFormat.separator(),
                ChatFormat.labeled("HTTP", httpStatus == null ? "none" : httpStatus.toString(),
                        httpStatusColor(httpStatus))});
    }

    /**
     * Writes the banner lines and then the CONNECTOR_STARTED event; callers invoke it only after
     * engine.start has returned.
     */
    private void logStartup() {
        for (var line : ChatFormat.startupLines(executorVersion, platformVersion)) {
            logger.accept(line);
        }
        logger.accept(SafeLog.event("CONNECTOR_STARTED"));
    }

    private static String httpStatusColor(Integer status) {
        if (status == null) {
            return ChatFormat.MUTED;
        }
        // Only 2xx counts as success: 204 is green, while 302 or 500 use the error colour.
        return status >= 200 && status < 300 ? ChatFormat.OK : ChatFormat.ERROR;
    }

    @Override
    public synchronized void close() {
        if (terminated) {
            return;
        }
        // The flag is set before the engine is closed, so the controller counts as terminated from
        // this point on.
        terminated = true;
        if (engine != null) {
            engine.close();
            // Clearing the field makes statusText fall back to the stopped status.
            engine = null;
        }
    }

    /**
     * Returns empty both when the file is not configured and when loading fails; only the logged
     * event (CONNECTOR_NOT_CONFIGURED or CONFIG_INVALID) tells the two apart.
     */
    private Optional<ConnectorConfig> loadInitial() {
        try {
            var configured = ConnectorConfig.loadIfConfigured(configPath);
            if (configured.isEmpty()) {
                logger.accept(SafeLog.event("CONNECTOR_NOT_CONFIGURED"));
            }
            return configured;
        } catch (IOException | RuntimeException failure) {
            logger.accept(SafeLog.failure("CONFIG_INVALID", failure));
            return Optional.empty();
        }
    }

    interface EngineFactory {
        EngineHandle create(ConnectorConfig config, Consumer<String> logger);
    }

    /**
     * Exposes only the engine operations the controller uses, so the factory can return something
     * other than a ConnectorEngine.
     */
    interface EngineHandle extends AutoCloseable {
        void start();

        void reload(ConnectorConfig config);

        ConnectorEngine.Status status();

        @Override
        void close();
    }

    /**
     * Adapts ConnectorEngine to EngineHandle. A fresh ApiClient is built from each config, so a
     * reload hands the engine the new config together with a client built from it.
     */
    private static final class DefaultEngineHandle implements EngineHandle {
        private final String executorVersion;
        private final String platformVersion;
        private final ConnectorEngine engine;

        private DefaultEngineHandle(ConnectorConfig config, String executorVersion, String platformVersion,
                Consumer<String> logger) {
            this.executorVersion = executorVersion;
            this.platformVersion = platformVersion;
            this.engine = new ConnectorEngine(config, api(config), new HytaleExecution(), logger, logger);
        }

        private ApiClient api(ConnectorConfig config) {
            return new ApiClient(config, executorVersion, platformVersion);
        }

        @Override
        public void start() {
            engine.start();
        }

        @Override
        public void reload(ConnectorConfig config) {
            engine.reload(config, api(config));
        }

        @Override
        public ConnectorEngine.Status status() {
            return engine.status();
        }

        @Override
        public void close() {
            engine.close();
        }
    }

    /**
     * State STOPPED with zero backoff and no pending callback; the null fields appear as "never"
     * and "none" in statusText.
     */
    private static ConnectorEngine.Status stoppedStatus() {
        return new ConnectorEngine.Status(ConnectorState.STOPPED, null, Duration.ZERO, false, null, null);
    }
}
