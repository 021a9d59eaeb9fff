/*
 * Small stand-in for the JacoMax library (uk.ac.ed.ph.jacomax), which no registry serves.
 * Only the exception the program uses: a Maxima call took longer than its time limit.
 */
package uk.ac.ed.ph.jacomax;

public class MaximaTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int timeout;

    public MaximaTimeoutException(int timeout) {
        super("Maxima call timed out after " + timeout + " seconds");
        this.timeout = timeout;
    }

    /** The time limit in seconds. */
    public int getTimeout() { return timeout; }
}
