package at.letto.tools.threads;

import java.util.concurrent.CancellationException;

/** Time limits (in milliseconds) of the jobs that TimerCall runs, and the check for a cancelled job. */
public class LettoTimer {

    /** Limit for the start-up steps of the application (SQL updates, setup, schools ...). */
    private static final long INTERRUPT_TIMER = 300000;

    /** Limit for jobs that may run a maths computation or wait for another server. */
    private static final long ON_MAXIMA_TIMER = 60000;

    /** Limit for computing the selected question (datasets, solutions). */
    private static final long SEL_QUESTION_TIMER = 30000;

    public static long getInterruptTimer() {
        return INTERRUPT_TIMER;
    }

    public static long getOnMaximaTimer() {
        return ON_MAXIMA_TIMER;
    }

    public static long getSelQuestionTimer() {
        return SEL_QUESTION_TIMER;
    }

    /**
     * Ends the running job when TimerCall has cancelled it (its time limit ran out): the worker
     * thread is then interrupted, and this throws an unchecked CancellationException.
     */
    public static void checkInterrupt() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Zeitlimit überschritten, Berechnung abgebrochen");
        }
    }
}
