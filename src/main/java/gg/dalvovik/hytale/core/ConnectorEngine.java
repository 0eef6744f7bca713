/*
 * Runs a polling loop that asks the platform which players are online, pulls one queued command
 * for them, runs it as a console command and reports done or fail back to the queue before polling
 * again. Each step hands off to the next inside tasks run by the scheduler, so a cycle moves
 * forward one callback at a time. A report that is not yet acknowledged is retried before any new
 * pull. A ticket counter makes stale timers do nothing. Failures switch the state to BACKING_OFF
 * with growing delays. Operator messages go to operatorLog and debug codes go to logger.
 */
package gg.dalvovik.hytale.core;

import gg.dalvovik.hytale.core.ProtocolModels.PulledCommand;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Coordinates the queue protocol without depending on the Hytale runtime. */
public final class ConnectorEngine implements AutoCloseable {
    private static final String INVALID_COMMAND = "INVALID_COMMAND";
    /**
     * Retry delays in order: 5, 10, 30, then 60 seconds for every later failure until a successful
     * response resets the attempt count.
     */
    private static final long[] BACKOFF_DELAYS_SECONDS = {5, 10, 30, 60};
    private static final String UNEXPECTED_ERROR = "UNEXPECTED_ERROR";

    private ConnectorConfig config;
    private QueueApi api;
    private final PlatformExecution platform;
    private final Scheduler scheduler;
    private final Consumer<String> logger;
    private final Consumer<String> operatorLog;

    /**
     * These volatile fields are read by status() from threads outside the worker.
     */
    private volatile ConnectorState state = ConnectorState.STOPPED;
    private volatile Instant lastPoll;
    private volatile boolean callbackPending;
    private volatile ProtocolOutcome.Operation lastHttpOperation;
    private volatile Integer lastHttpStatus;
    /**
     * Incremented by schedule, reload and close; a timer runs its cycle only if its captured
     * ticket is still the current one.
     */
    private long scheduleTicket;
    /**
     * True while an online-identifier lookup is in flight, so no second cycle starts another
     * lookup.
     */
    private boolean presencePending;
    /**
     * Set when a command is pulled and cleared only after its report gets a non-FAILURE response;
     * while it is set, runCycle starts no new pull.
     */
    private PulledCommand activeCommand;
    /**
     * The done or fail report still to deliver; runCycle retries it before doing anything else.
     */
    private PendingCallback pendingCallback;
    private int backoffAttempt;
    private Duration currentBackoff = Duration.ZERO;
    /**
     * Makes the unavailable and restored operator messages appear once per change rather than once
     * per request.
     */
    private boolean apiUnavailable;

    public ConnectorEngine(ConnectorConfig config, ApiClient api, PlatformExecution platform, Consumer<String> logger) {
        // Public constructors use a single-thread WorkerScheduler; this one also discards operator
        // messages.
        this(config, api, platform, new WorkerScheduler(), logger, ignored -> {});
    }

    public ConnectorEngine(
            ConnectorConfig config,
            ApiClient api,
            PlatformExecution platform,
            Consumer<String> logger,
            Consumer<String> operatorLog) {
        this(config, api, platform, new WorkerScheduler(), logger, operatorLog);
    }

    ConnectorEngine(
            ConnectorConfig config,
            QueueApi api,
            PlatformExecution platform,
            Scheduler scheduler,
            Consumer<String> logger) {
        this(config, api, platform, scheduler, logger, ignored -> {});
    }

    ConnectorEngine(
            ConnectorConfig config,
            QueueApi api,
            PlatformExecution platform,
            Scheduler scheduler,
            Consumer<String> logger,
            Consumer<String> operatorLog) {
        this.config = Objects.requireNonNull(config, "config");
        this.api = Objects.requireNonNull(api, "api");
        this.platform = Objects.requireNonNull(platform, "platform");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.logger = Objects.requireNonNull(logger, "logger");
        // A null operator log becomes a no-op, while every other dependency is required.
        this.operatorLog = operatorLog == null ? ignored -> {} : operatorLog;
    }

    /**
     * Acts only from STOPPED, so calling it twice does nothing, and a closed engine cannot be
     * restarted. A zero delay runs the first cycle as soon as the worker picks it up.
     */
    public synchronized void start() {
        if (state != ConnectorState.STOPPED) {
            return;
        }
        state = ConnectorState.RUNNING;
        schedule(Duration.ZERO);
    }

    public void reload(ConnectorConfig newConfig, ApiClient newApi) {
        reload(newConfig, (QueueApi) newApi);
    }

    /**
     * Checks its arguments and SHUTDOWN on the caller's thread, then swaps config and API inside a
     * worker task so the swap cannot interleave with a running cycle step.
     */
    void reload(ConnectorConfig newConfig, QueueApi newApi) {
        Objects.requireNonNull(newConfig, "newConfig");
        Objects.requireNonNull(newApi, "newApi");
        if (state == ConnectorState.SHUTDOWN) {
            throw new IllegalStateException("Connector is shut down");
        }

        scheduler.execute(() -> {
            config = newConfig;
            api = newApi;
            resetBackoff();
            state = ConnectorState.RUNNING;
            // Invalidates any timer scheduled under the old settings, such as a pending 60-second
            // backoff.
            scheduleTicket++;
            // An unacknowledged report is sent again through the new API at once. Otherwise a
            // fresh cycle starts only when nothing is in flight, because a lookup or dispatch that
            // is still running continues the loop when it completes.
            if (pendingCallback != null) {
                pendingCallback = pendingCallback.withApi(newApi);
                processCallback();
            } else if (activeCommand == null && !presencePending) {
                schedule(Duration.ZERO);
            }
        });
    }

    public Status status() {
        // Built from separate field reads, so the values may come from slightly different moments.
        return new Status(state, lastPoll, currentBackoff, callbackPending, lastHttpOperation, lastHttpStatus);
    }

    @Override
    public synchronized void close() {
        if (state == ConnectorState.SHUTDOWN) {
            return;
        }
        state = ConnectorState.SHUTDOWN;
        scheduleTicket++;
        scheduler.close();
    }

    /**
     * Order matters: an outstanding report comes first; then nothing new starts while a lookup or
     * command is in flight; only then does a presence lookup begin.
     */
    private void runCycle() {
        if (!canRun()) {
            return;
        }
        if (pendingCallback != null) {
            processCallback();
            return;
        }
        if (presencePending || activeCommand != null) {
            return;
        }

        try {
            // Set before calling the platform so that both the completion and the
            // synchronous-throw path clear it.
            presencePending = true;
            // The continuation is sent through scheduler::execute, so pull runs on the worker
            // whatever thread completes the stage.
            platform.onlineIdentifiers().whenCompleteAsync((identifiers, failure) -> {
                presencePending = false;
                if (!canRun()) {
                    return;
                }
                if (failure != null) {
                    retry("PRESENCE_FAILED", failure);
                    return;
                }
                pull(identifiers);
            }, scheduler::execute);
        } catch (RuntimeException failure) {
            presencePending = false;
            retry("PRESENCE_FAILED", failure);
        }
    }

    private void pull(Collection<String> identifiers) {
        try {
            // Stamped before the request, so it records attempts even when they fail.
            lastPoll = Instant.now();
            handlePull(api.pull(identifiers));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            retry("PULL_INTERRUPTED", null);
        } catch (RuntimeException failure) {
            announceApiUnavailable(null, UNEXPECTED_ERROR);
            retry("PULL_FAILED", failure);
        }
    }

    /**
     * A FAILURE backs off; any other response counts as the API being reachable. IDLE waits the
     * poll interval, COMMAND dispatches, and any remaining type falls through to an immediate
     * re-poll.
     */
    private void handlePull(ProtocolOutcome<PulledCommand> outcome) {
        if (outcome.type() == ProtocolOutcome.Type.FAILURE) {
            recordHttp(outcome, null, "BACKING_OFF");
            announceApiUnavailable(outcome.httpStatus(), outcome.failureCategory());
            retry("PULL_FAILURE", null);
            return;
        }
        announceApiRestored();

        if (outcome.type() == ProtocolOutcome.Type.IDLE) {
            recordHttp(outcome, null, "WAITING");
            resetBackoff();
            state = ConnectorState.RUNNING;
            schedule(Duration.ofSeconds(config.pollIntervalSeconds()));
            return;
        }

        if (outcome.type() == ProtocolOutcome.Type.COMMAND) {
            PulledCommand command = outcome.body();
            // Captured for the rejection paths that report right away; the asynchronous path reads
            // api again when the dispatch completes.
            QueueApi commandApi = api;
            recordHttp(outcome, command.id(), "DISPATCHING");
            resetBackoff();
            state = ConnectorState.RUNNING;
            activeCommand = command;
            dispatch(activeCommand, commandApi);
            return;
        }

        // Reached for CONFLICT or any other type not handled above; polls again with no delay.
        recordHttp(outcome, null, "CONFLICT");
        resetBackoff();
        state = ConnectorState.RUNNING;
        schedule(Duration.ZERO);
    }

    /**
     * Invalid text is failed with INVALID_COMMAND and its raw form is kept for the log. Otherwise
     * the normalized text goes to the platform, and every path ends by storing a report and
     * sending it.
     */
    private void dispatch(PulledCommand command, QueueApi commandApi) {
        String normalized = normalizeCommand(command.command());
        if (normalized == null) {
            pendingCallback = PendingCallback.failed(command.id(), INVALID_COMMAND, commandApi, command.command());
            announceRejected(pendingCallback);
            // Set together with the report so status() shows an outstanding callback until it is
            // acknowledged.
            callbackPending = true;
            processCallback();
            return;
        }
        try {
            platform.dispatchConsoleCommand(normalized).whenCompleteAsync((result, failure) -> {
                if (!canRun()) {
                    return;
                }
                if (failure != null) {
                    // Uses the API current at completion time, so a reload during dispatch sends
                    // the report through the new client.
                    pendingCallback = PendingCallback.failed(
                            command.id(), "LOCAL_DISPATCH_REJECTED", api, normalized);
                    announceRejected(pendingCallback);
                } else if (result == null || !result.successful()) {
                    // A null result counts as a rejection; a non-null failed result always carries
                    // a non-blank code, which DispatchResult enforces.
                    String reason = result == null ? "LOCAL_DISPATCH_REJECTED" : result.failureCode();
                    pendingCallback = PendingCallback.failed(command.id(), reason, api, normalized);
                    announceRejected(pendingCallback);
                } else {
                    pendingCallback = PendingCallback.done(command.id(), api, normalized);
                    // "Executed" is logged here on dispatch; "Processed" is logged only after the
                    // queue acknowledges the report.
                    operatorLog.accept(executedCommand(command.id(), normalized));
                }
                callbackPending = true;
                processCallback();
            }, scheduler::execute);
        } catch (RuntimeException failure) {
            pendingCallback = PendingCallback.failed(
                    command.id(), "LOCAL_DISPATCH_REJECTED", commandApi, normalized);
            announceRejected(pendingCallback);
            callbackPending = true;
            processCallback();
        }
    }

    /**
     * Makes a blocking done or fail call on the worker. The report stays in pendingCallback until
     * handleCallback sees a non-FAILURE outcome, so any failure makes the next cycle resend the
     * same report.
     */
    private void processCallback() {
        if (!canRun() || pendingCallback == null) {
            return;
        }
        try {
            PendingCallback callback = pendingCallback;
            ProtocolOutcome<Void> outcome = callback.success()
                    ? callback.api().done(callback.commandId())
                    : callback.api().fail(callback.commandId(), callback.failureCode());
            handleCallback(outcome);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            retry("CALLBACK_INTERRUPTED", null);
        } catch (RuntimeException failure) {
            announceApiUnavailable(null, UNEXPECTED_ERROR);
            retry("CALLBACK_FAILED", failure);
        }
    }

    /**
     * Any non-FAILURE outcome, such as ACKNOWLEDGED or CONFLICT, clears the command and report.
     * Only ACKNOWLEDGED logs "Processed". The next pull then starts at once.
     */
    private void handleCallback(ProtocolOutcome<Void> outcome) {
        Long commandId = pendingCallback == null ? null : pendingCallback.commandId();
        if (outcome.type() == ProtocolOutcome.Type.FAILURE) {
            recordHttp(outcome, commandId, "CALLBACK_PENDING");
            announceApiUnavailable(outcome.httpStatus(), outcome.failureCategory());
            retry("CALLBACK_FAILURE", null);
            return;
        }
        announceApiRestored();
        recordHttp(outcome, commandId, "ACKNOWLEDGED");
        PendingCallback completed = pendingCallback;
        pendingCallback = null;
        activeCommand = null;
        callbackPending = false;
        if (outcome.type() == ProtocolOutcome.Type.ACKNOWLEDGED && completed != null) {
            operatorLog.accept(processedCommand(completed.commandId(), completed.command()));
        }
        resetBackoff();
        state = ConnectorState.RUNNING;
        schedule(Duration.ZERO);
    }

    /**
     * The status fields are updated on every response. Debug output is an HTTP line when the
     * status is within 100..599, the only range SafeLog.http accepts. Otherwise it is the failure
     * category if there is one. For example, a pull that gets a 503 logs operation=PULL status=503
     * transition=BACKING_OFF.
     */
    private void recordHttp(ProtocolOutcome<?> outcome, Long queueId, String transition) {
        lastHttpOperation = outcome.operation();
        lastHttpStatus = outcome.httpStatus();
        if (config.debug() && outcome.httpStatus() != null
                && outcome.httpStatus() >= 100 && outcome.httpStatus() <= 599) {
            logger.accept(SafeLog.http(
                    outcome.operation(), outcome.httpStatus(), outcome.durationMillis(), queueId, transition));
            return;
        }
        if (config.debug() && outcome.failureCategory() != null) {
            logger.accept(SafeLog.event(outcome.failureCategory()));
        }
    }

    /**
     * The code must match SafeLog's upper-case code pattern, or logging throws.
     */
    private void retry(String code, Throwable failure) {
        if (!canRun()) {
            return;
        }
        state = ConnectorState.BACKING_OFF;
        logger.accept(failure == null ? SafeLog.event(code) : SafeLog.failure(code, failure));
        schedule(nextBackoff());
    }

    /**
     * A null status requires a non-null category. For example, UNEXPECTED_ERROR is shown as
     * "unexpected error", while status 502 is shown as "HTTP 502".
     */
    private void announceApiUnavailable(Integer httpStatus, String failureCategory) {
        if (apiUnavailable || !canRun()) {
            return;
        }
        apiUnavailable = true;
        String cause = httpStatus == null
                ? failureCategory.toLowerCase(Locale.ROOT).replace('_', ' ')
                : "HTTP " + httpStatus;
        operatorLog.accept("[Dalvovik] API unavailable (" + cause + "), retrying automatically");
    }

    private void announceApiRestored() {
        if (!apiUnavailable || !canRun()) {
            return;
        }
        apiUnavailable = false;
        operatorLog.accept("[Dalvovik] API connection restored");
    }

    /**
     * The ticket is taken now and compared when the timer fires. For example, a backoff scheduled
     * as ticket 7, followed by a reload that bumps the counter to 8 and schedules 9, leaves ticket
     * 7 to fire and do nothing.
     */
    private void schedule(Duration delay) {
        if (!canRun()) {
            return;
        }
        long ticket = ++scheduleTicket;
        scheduler.schedule(() -> {
            if (ticket == scheduleTicket) {
                runCycle();
            }
        }, delay);
    }

    private boolean canRun() {
        return state != ConnectorState.SHUTDOWN;
    }

    /**
     * Attempts 0, 1, 2 and 3 yield 5, 10, 30 and 60 seconds. The attempt count then stays at 3, so
     * every further failure waits 60 seconds. The chosen delay is kept for status().
     */
    private Duration nextBackoff() {
        int index = Math.min(backoffAttempt, BACKOFF_DELAYS_SECONDS.length - 1);
        currentBackoff = Duration.ofSeconds(BACKOFF_DELAYS_SECONDS[index]);
        if (backoffAttempt < BACKOFF_DELAYS_SECONDS.length - 1) {
            backoffAttempt++;
        }
        return currentBackoff;
    }

    private void resetBackoff() {
        backoffAttempt = 0;
        currentBackoff = Duration.ZERO;
    }

    /**
     * Rejects null text and any NUL, CR or LF, so the result is one console line. It trims, strips
     * one leading slash and trims again: "  / say hi " becomes "say hi", "//x" becomes "/x", and
     * "/" becomes null because nothing is left.
     */
    private static String normalizeCommand(String command) {
        if (command == null || command.indexOf('\0') >= 0
                || command.indexOf('\r') >= 0 || command.indexOf('\n') >= 0) {
            return null;
        }
        String normalized = command.trim();
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized.isEmpty() ? null : normalized;
    }

    private void announceRejected(PendingCallback callback) {
        operatorLog.accept(rejectedCommand(
                callback.commandId(), callback.command(), callback.failureCode()));
    }

    private static String executedCommand(long queueId, String command) {
        return commandLine("Executed command", queueId, command, null);
    }

    private static String rejectedCommand(long queueId, String command, String reason) {
        return commandLine("Rejected command", queueId, command, reason);
    }

    private static String processedCommand(long queueId, String command) {
        return commandLine("Processed command", queueId, command, null);
    }

    /**
     * For example, verb "Rejected command", id 42, text "foo" and reason INVALID_COMMAND give
     * "[Dalvovik] Rejected command #42: foo (INVALID_COMMAND)".
     */
    private static String commandLine(String verb, long queueId, String command, String reason) {
        String line = "[Dalvovik] " + verb + " #" + queueId + ": " + visibleCommand(command);
        if (reason == null || reason.isEmpty()) {
            return line;
        }
        return line + " (" + reason + ")";
    }

    /**
     * Turns CR, LF and NUL into spaces so that raw text from an INVALID_COMMAND rejection stays on
     * one log line.
     */
    private static String visibleCommand(String command) {
        if (command == null || command.isEmpty()) {
            return "(empty)";
        }
        StringBuilder visible = new StringBuilder(command.length());
        for (int index = 0; index < command.length(); index++) {
            char character = command.charAt(index);
            visible.append(character == '\r' || character == '\n' || character == '\0' ? ' ' : character);
        }
        return visible.toString();
    }

    /**
     * Snapshot returned by status() for callers outside the worker.
     */
    public record Status(
            ConnectorState state,
            Instant lastPoll,
            Duration currentBackoff,
            boolean callbackPending,
            ProtocolOutcome.Operation lastHttpOperation,
            Integer lastHttpStatus) {}

    /**
     * execute runs a task as soon as possible and schedule runs it after a delay. The engine posts
     * every cycle step through these two methods.
     */
    interface Scheduler extends AutoCloseable {
        void execute(Runnable task);

        void schedule(Runnable task, Duration delay);

        @Override
        void close();
    }

    private static final class WorkerScheduler implements Scheduler {
        /**
         * A single daemon thread runs every task in turn, so cycle steps never overlap and the
         * thread does not keep the JVM alive.
         */
        private final ScheduledExecutorService executor =
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "dalvovik-hytale-worker");
                    thread.setDaemon(true);
                    return thread;
                });

        @Override
        public void execute(Runnable task) {
            executor.execute(task);
        }

        @Override
        public void schedule(Runnable task, Duration delay) {
            executor.schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            // shutdownNow drops queued and delayed tasks and interrupts a running one. An
            // interrupted API call then reaches a retry, which stops because the state is
            // SHUTDOWN.
            executor.shutdownNow();
        }
    }

    /**
     * Holds the command text only for operator log lines; api is the client that will send the
     * report.
     */
    private record PendingCallback(
            long commandId,
            boolean success,
            String failureCode,
            QueueApi api,
            String command) {
        static PendingCallback done(long commandId, QueueApi api, String command) {
            return new PendingCallback(commandId, true, null, api, command);
        }

        static PendingCallback failed(
                long commandId, String failureCode, QueueApi api, String command) {
            return new PendingCallback(commandId, false, failureCode, api, command);
        }

        /**
         * Used by reload to send an unacknowledged report through the replacement client.
         */
        PendingCallback withApi(QueueApi replacement) {
            return new PendingCallback(commandId, success, failureCode, replacement, command);
        }
    }
}
