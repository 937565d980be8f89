package net.cyvolor.iam.state;

/**
 * How serious an error state is.
 */
public enum ErrorSeverity {
    /**
     * FATAL is the only value.
     */
    FATAL
}
