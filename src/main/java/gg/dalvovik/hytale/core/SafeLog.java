/*
 * Formats log lines only from upper-case codes, exception class names and request metadata.
 * requireCode throws on anything else, so free text never reaches a line.
 */
package gg.dalvovik.hytale.core;

import java.util.Objects;

/** Builds log lines that carry only stable codes and request metadata. */
public final class SafeLog {
    private SafeLog() {}

    public static String event(String code) {
        return "[Dalvovik] " + requireCode(code);
    }

    public static String failure(String code, Throwable failure) {
        Objects.requireNonNull(failure, "failure");
        // Only the exception's simple class name is added, never its message.
        return event(code) + " (" + failure.getClass().getSimpleName() + ")";
    }

    public static String http(
            ProtocolOutcome.Operation operation,
            int status,
            long durationMillis,
            Long queueId,
            String transition) {
        Objects.requireNonNull(operation, "operation");
        // Throws outside 100..599, so callers must check the range first, as recordHttp does.
        if (status < 100 || status > 599) {
            throw new IllegalArgumentException("HTTP status must be between 100 and 599");
        }
        if (durationMillis < 0) {
            throw new IllegalArgumentException("durationMillis must not be negative");
        }
        if (queueId != null && queueId < 0) {
            throw new IllegalArgumentException("queueId must not be negative");
        }
        return "[Dalvovik] HTTP operation="
                + operation
                + " status="
                + status
                + " durationMs="
                + durationMillis
                + " queueId="
                + (queueId == null ? "none" : queueId)
                + " transition="
                + requireCode(transition);
    }

    private static String requireCode(String code) {
        // The code must start with an upper-case letter followed by upper-case letters, digits or
        // underscores: "PULL_FAILED" passes, while "pull failed" or null throws.
        if (code == null || !code.matches("[A-Z][A-Z0-9_]*")) {
            throw new IllegalArgumentException("Log code must be a stable machine code");
        }
        return code;
    }
}
