package gg.dalvovik.hytale.core;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

/** Executes resolved console commands and exposes the immediate online-player snapshot. */
public interface PlatformExecution {
    /**
     * Completes with the identifiers of players online right now, sent with each pull.
     */
    CompletionStage<Collection<String>> onlineIdentifiers();

    CompletionStage<DispatchResult> dispatchConsoleCommand(String command);
}
