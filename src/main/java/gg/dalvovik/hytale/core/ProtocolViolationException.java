package gg.dalvovik.hytale.core;

import java.io.IOException;

/** An API response that breaks the queue protocol, such as a body over the size limit. */
final class ProtocolViolationException extends IOException {
    /**
     * Extends IOException, so a plain IOException catch also catches it.
     */
    ProtocolViolationException(String message) {
        super(message);
    }
}
