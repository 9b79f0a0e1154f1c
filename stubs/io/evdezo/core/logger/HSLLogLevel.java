package io.evdezo.core.logger;

/**
 * Stand-in for the Evdezo SDK's log levels (no registry serves it): each keeps whether it is
 * enabled.
 */
public enum HSLLogLevel {
    all, mid, debug;

    public boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
