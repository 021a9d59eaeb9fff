package letto;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import at.letto.tools.threads.TimerCall;
import daten.database.Test;

/** The test a user works on or views in the session. */
@Named
@SessionScoped
public class TestHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    private Test test;

    public void clearTest() {
        test = null;
    }

    /** Runs the method of the object on a worker thread and waits at most timeout milliseconds for it. */
    public static TimerCall.CallResult execWithTimer(Object o, long timeout, String method, Object... args) {
        return TimerCall.exec(o, timeout, method, args);
    }
}
