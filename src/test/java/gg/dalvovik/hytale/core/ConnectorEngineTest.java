/*
 * Drives ConnectorEngine on a single thread through scripted API outcomes and a manual scheduler.
 * It then checks the API calls made, the commands dispatched, the delays scheduled and the
 * operator log. Every outcome is queued in advance, and each scheduler.run cycle runs the latest
 * scheduled poll, which consumes outcomes in order. So the call lists fix the exact order of
 * pulls, result callbacks and retries. Dispatch completes at once unless held is set, which keeps
 * a command running across a reload.
 */
package gg.dalvovik.hytale.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.dalvovik.hytale.core.ProtocolModels.PulledCommand;
import gg.dalvovik.hytale.core.ProtocolOutcome.Operation;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.junit.jupiter.api.Test;

class ConnectorEngineTest {
    /**
     * The 15-second interval is the delay expected after an idle pull.
     */
    private static final ConnectorConfig CONFIG =
            new ConnectorConfig("token", URI.create("https://api.connector.example"), 15, false);

    /**
     * Every ScriptedApi shares this list and prefixes each entry with its own name, so the order
     * of calls across the old and the reloaded API is visible.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<String> dispatched = new ArrayList<>();
    private final List<String> operatorLog = new ArrayList<>();
    private final ScriptedApi api = new ScriptedApi("old");
    private final ManualScheduler scheduler = new ManualScheduler();
    /**
     * When held is set, dispatch returns this uncompleted future, so the command stays running
     * until the test completes it.
     */
    private CompletableFuture<DispatchResult> held;
    /**
     * Each platform call completes synchronously: the online list is always Alice, and each
     * dispatch is recorded before it returns. The consumer after the scheduler drops whatever it
     * gets, and operator lines go to operatorLog.
     */
    private final ConnectorEngine engine = new ConnectorEngine(CONFIG, api, new PlatformExecution() {
        @Override
        public CompletionStage<Collection<String>> onlineIdentifiers() {
            return CompletableFuture.completedFuture(List.of("Alice"));
        }

        @Override
        public CompletionStage<DispatchResult> dispatchConsoleCommand(String command) {
            dispatched.add(command);
            return held != null ? held : CompletableFuture.completedFuture(DispatchResult.accepted());
        }
    }, scheduler, ignored -> {}, operatorLog::add);

    @Test
    void failuresBackOffStepByStepAndAnnounceOneOutage() {
        // Trace: start schedules the first poll at 0 s. The five network failures back off 5, 10,
        // 30, 60 and 60 s, staying at 60. The idle pull returns to the 15 s interval, and the 503
        // starts again at 5 s. That gives eight delays: one for start plus seven cycles.
        for (int attempt = 0; attempt < 5; attempt++) {
            api.pulls.add(ProtocolOutcome.failure(Operation.PULL, null, 1, "NETWORK_ERROR"));
        }
        api.pulls.add(ProtocolOutcome.idle(204, 1));
        api.pulls.add(ProtocolOutcome.failure(Operation.PULL, 503, 1, "HTTP_STATUS"));
        engine.start();
        scheduler.run(7);
        assertEquals(seconds(0, 5, 10, 30, 60, 60, 15, 5), scheduler.delays);
        // Five failures in a row give a single outage line, the idle pull one restored line, and
        // the next failure a new outage line naming its HTTP status.
        assertEquals(List.of("[Dalvovik] API unavailable (network error), retrying automatically",
                "[Dalvovik] API connection restored",
                "[Dalvovik] API unavailable (HTTP 503), retrying automatically"), operatorLog);
        assertEquals(ConnectorState.BACKING_OFF, engine.status().state());
        assertEquals(Duration.ofSeconds(5), engine.status().currentBackoff());
    }

    @Test
    void pendingResultIsResentBeforePullingAndThroughTheReloadedApi() throws InterruptedException {
        api.pulls.add(ProtocolOutcome.command(new PulledCommand(1, "say hi"), 200, 1));
        api.callbacks.add(ProtocolOutcome.failure(Operation.DONE, null, 1, "NETWORK_ERROR"));
        api.callbacks.add(ProtocolOutcome.failure(Operation.DONE, 500, 1, "HTTP_STATUS"));
        engine.start();
        // Cycle one pulls, dispatches and reports done, which fails on the network. Cycle two
        // resends the pending done before pulling, gets a 500 and does not pull, so the result
        // stays pending.
        scheduler.run(2);
        assertTrue(engine.status().callbackPending());

        var replacement = new ScriptedApi("new");
        replacement.callbacks.add(ProtocolOutcome.acknowledged(Operation.DONE, 200, 1));
        replacement.pulls.add(ProtocolOutcome.idle(204, 1));
        // The next cycle resends done 1 through the replacement API and, once it is acknowledged,
        // pulls in the same cycle. The command itself ran only once.
        engine.reload(CONFIG, replacement);
        scheduler.run(1);
        assertEquals(List.of("old pull", "old done 1", "old done 1", "new done 1", "new pull"), calls);
        assertEquals(List.of("say hi"), dispatched);
        assertFalse(engine.status().callbackPending());
        // The Processed line appears only after done is acknowledged.
        assertTrue(operatorLog.contains("[Dalvovik] Processed command #1: say hi"));
    }

    @Test
    void resultOfACommandRunningAtReloadGoesThroughTheNewApi() {
        held = new CompletableFuture<>();
        api.pulls.add(ProtocolOutcome.command(new PulledCommand(1, "say hi"), 200, 1));
        engine.start();
        scheduler.run(1);
        var replacement = new ScriptedApi("new");
        replacement.callbacks.add(ProtocolOutcome.acknowledged(Operation.DONE, 200, 1));
        // The reload happens while the command is still running. Completing it afterwards must
        // send done through the replacement, and any further call would show up in calls and break
        // the equality.
        engine.reload(CONFIG, replacement);
        held.complete(DispatchResult.accepted());
        assertEquals(List.of("old pull", "new done 1"), calls);
    }

    @Test
    void conflictClearsWithoutBackoffOrProcessedLine() {
        // Trace: the 409 on the pull retries with 0 s delay. The conflict on command 2's done also
        // moves on at 0 s. The idle pull then waits the 15 s interval, giving 0 for start, 0, 0
        // and 15.
        api.pulls.add(ProtocolOutcome.conflict(Operation.PULL, 409, 1));
        api.pulls.add(ProtocolOutcome.command(new PulledCommand(2, "say hi"), 200, 1));
        api.callbacks.add(ProtocolOutcome.conflict(Operation.DONE, 409, 1));
        api.pulls.add(ProtocolOutcome.idle(204, 1));
        engine.start();
        scheduler.run(3);
        assertEquals(seconds(0, 0, 0, 15), scheduler.delays);
        // A conflict on done leaves only the Executed line written at dispatch, with no Processed
        // line, and nothing stays pending.
        assertEquals(List.of("[Dalvovik] Executed command #2: say hi"), operatorLog);
        assertFalse(engine.status().callbackPending());
    }

    @Test
    void commandsAreNormalisedOrRejectedWithoutRunning() {
        long id = 0;
        // Only the first command runs, trimmed and with its leading slash dropped. A bare slash
        // and a blank are empty once normalised, and a newline or NUL inside makes a command
        // invalid. Each of those four is reported through fail with INVALID_COMMAND and never
        // dispatched.
        for (String command : List.of("  /say hi ", "/", " ", "say\nhi", "say\0hi")) {
            api.pulls.add(ProtocolOutcome.command(new PulledCommand(++id, command), 200, 1));
            // Each pull gets one scripted callback; done for #1 and fail for the rest take from
            // this same queue.
            api.callbacks.add(ProtocolOutcome.acknowledged(Operation.FAIL, 200, 1));
        }
        engine.start();
        scheduler.run(5);
        assertEquals(List.of("say hi"), dispatched);
        assertEquals(List.of("old pull", "old done 1", "old pull", "old fail 2 INVALID_COMMAND",
                "old pull", "old fail 3 INVALID_COMMAND", "old pull", "old fail 4 INVALID_COMMAND",
                "old pull", "old fail 5 INVALID_COMMAND"), calls);
        // The rejected line for #4 shows its newline as a space.
        assertTrue(operatorLog.contains("[Dalvovik] Rejected command #4: say hi (INVALID_COMMAND)"));
    }

    private static List<Duration> seconds(long... values) {
        var delays = new ArrayList<Duration>();
        for (long value : values) {
            delays.add(Duration.ofSeconds(value));
        }
        return delays;
    }

    /**
     * Each method records its name, operation and arguments into the shared calls list before
     * taking the next scripted outcome. remove throws NoSuchElementException once the script runs
     * out. done and fail draw from one callbacks queue.
     */
    private final class ScriptedApi implements QueueApi {
        private final String name;
        private final Queue<ProtocolOutcome<PulledCommand>> pulls = new ArrayDeque<>();
        private final Queue<ProtocolOutcome<Void>> callbacks = new ArrayDeque<>();

        private ScriptedApi(String name) {
            this.name = name;
        }

        @Override
        public ProtocolOutcome<PulledCommand> pull(Collection<String> onlineIdentifiers) {
            calls.add(name + " pull");
            return pulls.remove();
        }

        @Override
        public ProtocolOutcome<Void> done(long commandId) {
            calls.add(name + " done " + commandId);
            return callbacks.remove();
        }

        @Override
        public ProtocolOutcome<Void> fail(long commandId, String reason) {
            calls.add(name + " fail " + commandId + " " + reason);
            return callbacks.remove();
        }
    }

    /** Runs posted tasks at once and scheduled ones only when the test says, recording each delay. */
    private static final class ManualScheduler implements ConnectorEngine.Scheduler {
        /**
         * Holds every delay passed to schedule, in order, including the first one from start.
         */
        private final List<Duration> delays = new ArrayList<>();
        /**
         * Only the latest scheduled task is kept, and scheduling again replaces it.
         */
        private Runnable next;

        @Override
        public void execute(Runnable task) {
            // Posted work runs at once on the caller's thread, so a dispatch that is already
            // complete leads to its callback within the same cycle.
            task.run();
        }

        @Override
        public void schedule(Runnable task, Duration delay) {
            delays.add(delay);
            next = task;
        }

        @Override
        public void close() {
        }

        /**
         * Each cycle runs the task scheduled last, and that task usually schedules the next one.
         * next is never cleared, so a cycle that schedules nothing reruns the same task, and
         * calling run before anything was scheduled throws NullPointerException.
         */
        void run(int cycles) {
            for (int cycle = 0; cycle < cycles; cycle++) {
                next.run();
            }
        }
    }
}
