/*
 * Engine lifecycle: STOPPED before start, SHUTDOWN after close, otherwise running or backing off.
 */
package gg.dalvovik.hytale.core;

public enum ConnectorState {
    STOPPED,
    RUNNING,
    BACKING_OFF,
    SHUTDOWN
}
