package at.letto.tools.threads;

/** A piece of work that TimerCall.callMethode runs with a time limit. */
public interface CallAdapter {

    Object callMethode(Object... objects);

}
