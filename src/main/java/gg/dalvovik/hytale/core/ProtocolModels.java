package gg.dalvovik.hytale.core;

import java.util.Collection;

/** Runtime-independent representations of the queue protocol's JSON bodies. */
public final class ProtocolModels {
    private ProtocolModels() {}

    public record PullRequest(Collection<String> onlineIdentifiers) {}

    public record PulledCommand(long id, String command) {}

    public record FailureRequest(String reason) {}
}
