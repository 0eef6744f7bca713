/*
 * Implements the core PlatformExecution for the Hytale server by listing online player usernames
 * and running commands as the console. Both operations go through two small functional interfaces:
 * the public constructor binds them to Universe and CommandManager, and the package constructor
 * accepts others. Neither method throws; a RuntimeException thrown synchronously becomes a failed
 * future or a failed DispatchResult.
 */
package gg.dalvovik.hytale.platform;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import gg.dalvovik.hytale.core.DispatchResult;
import gg.dalvovik.hytale.core.PlatformExecution;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class HytaleExecution implements PlatformExecution {
    private final PlayerSource players;
    private final CommandDispatcher commands;

    public HytaleExecution() {
        // Stream.toList returns an unmodifiable list of the usernames online at call time.
        this(() -> Universe.get().getPlayers().stream().map(PlayerRef::getUsername).toList(),
                command -> CommandManager.get().handleCommand(ConsoleSender.INSTANCE, command));
    }

    HytaleExecution(PlayerSource players, CommandDispatcher commands) {
        this.players = players;
        this.commands = commands;
    }

    @Override
    public CompletionStage<Collection<String>> onlineIdentifiers() {
        try {
            // The usernames are read synchronously, so the returned stage is already complete or
            // already failed.
            return CompletableFuture.completedFuture(players.usernames());
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    @Override
    public CompletionStage<DispatchResult> dispatchConsoleCommand(String command) {
        try {
            // Any completion error becomes a failed result with a fixed code; on success the Void
            // value is ignored and the command counts as accepted.
            return commands.dispatch(command)
                    .handle((ignored, error) -> error == null ? DispatchResult.accepted()
                            : DispatchResult.failed("LOCAL_DISPATCH_REJECTED"));
        } catch (RuntimeException failure) {
            // An exception thrown before a stage exists maps to the same failed code, so callers
            // see one outcome for every local rejection.
            return CompletableFuture.completedFuture(DispatchResult.failed("LOCAL_DISPATCH_REJECTED"));
        }
    }

    @FunctionalInterface
    interface PlayerSource {
        Collection<String> usernames();
    }

    @FunctionalInterface
    interface CommandDispatcher {
        CompletionStage<Void> dispatch(String command);
    }
}
