/*
 * Holds an error with its message and severity, all fixed at construction; only the error itself
 * can be read back.
 */
package net.cyvolor.iam.state;

/**
 * An error with its message and severity.
 */
public class ErrorState {

    private final Throwable error;
    private final String message;
    private final ErrorSeverity severity;

    public ErrorState(Throwable error, String message, ErrorSeverity severity) {
        this.error = error;
        this.message = message;
        this.severity = severity;
    }

    public Throwable getError() {
        return error;
    }
}
