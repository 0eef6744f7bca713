/*
 * Records whether the platform accepted a command. The constructor requires a non-blank failure
 * code exactly when the dispatch failed.
 */
package gg.dalvovik.hytale.core;

import java.util.Objects;

/** Result of offering a resolved console command to the Hytale runtime. */
public record DispatchResult(boolean successful, String failureCode) {
    public DispatchResult {
        if (successful && failureCode != null) {
            throw new IllegalArgumentException("Successful dispatch cannot have a failure code");
        }
        if (!successful && (failureCode == null || failureCode.isBlank())) {
            throw new IllegalArgumentException("Failed dispatch requires a failure code");
        }
    }

    public static DispatchResult accepted() {
        return new DispatchResult(true, null);
    }

    public static DispatchResult failed(String failureCode) {
        // A null code is rejected here by name; a blank code still fails in the constructor.
        return new DispatchResult(false, Objects.requireNonNull(failureCode, "failureCode"));
    }
}
