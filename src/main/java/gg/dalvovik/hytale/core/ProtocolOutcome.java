/*
 * Describes one queue request's result: its kind, the operation, the HTTP status if any, the
 * elapsed time, an optional body and a failure category. Factories fix PULL for the command and
 * idle results, require a body for commands and sanitize failure categories.
 */
package gg.dalvovik.hytale.core;

import java.util.Objects;

/** Structured result of one queue protocol operation. */
public record ProtocolOutcome<T>(
        Type type,
        Operation operation,
        Integer httpStatus,
        long durationMillis,
        T body,
        String failureCategory) {
    public enum Type {
        COMMAND,
        IDLE,
        CONFLICT,
        ACKNOWLEDGED,
        FAILURE
    }

    public enum Operation {
        PULL,
        DONE,
        FAIL
    }

    public ProtocolOutcome {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(operation, "operation");
        // A null status stands for a failure with no HTTP response. Values up to 999 are accepted
        // here, while SafeLog.http only takes values up to 599.
        if (httpStatus != null && (httpStatus < 100 || httpStatus > 999)) {
            throw new IllegalArgumentException("httpStatus must be null or a valid status");
        }
        if (durationMillis < 0) {
            throw new IllegalArgumentException("durationMillis must not be negative");
        }
    }

    static <T> ProtocolOutcome<T> command(T body, int status, long durationMillis) {
        return new ProtocolOutcome<>(
                Type.COMMAND, Operation.PULL, status, durationMillis, Objects.requireNonNull(body, "body"), null);
    }

    static <T> ProtocolOutcome<T> idle(int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.IDLE, Operation.PULL, status, durationMillis, null, null);
    }

    static <T> ProtocolOutcome<T> conflict(Operation operation, int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.CONFLICT, operation, status, durationMillis, null, null);
    }

    static <T> ProtocolOutcome<T> acknowledged(Operation operation, int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.ACKNOWLEDGED, operation, status, durationMillis, null, null);
    }

    static <T> ProtocolOutcome<T> failure(
            Operation operation, Integer status, long durationMillis, String category) {
        return new ProtocolOutcome<>(
                Type.FAILURE, operation, status, durationMillis, null, safeCategory(category));
    }

    private static String safeCategory(String value) {
        // A category must be an upper-case code of at most 64 characters. Anything else, including
        // null or "timeout", becomes PROTOCOL_FAILURE, so the stored category always passes
        // SafeLog's code check.
        return value != null && value.matches("[A-Z][A-Z0-9_]{0,63}") ? value : "PROTOCOL_FAILURE";
    }
}
