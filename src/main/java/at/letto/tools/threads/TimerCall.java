package at.letto.tools.threads;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.InitialContext;

/**
 * Runs a method with a time limit: in a thread of the server in the calling thread, elsewhere on a
 * worker thread. When the limit runs out the job's thread is interrupted (LettoTimer.checkInterrupt
 * ends the job there) and the caller gets the status TIMEOUT.
 */
public class TimerCall {

    public enum RESULT { OK, TIMEOUT, ERROR }

    /** Outcome of a call: the status and the return value of the method. */
    public static class CallResult {
        public RESULT status;
        private Object result;

        CallResult(RESULT status, Object result) {
            this.status = status;
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }

    /** Worker threads when the server offers no managed executor (e.g. outside a request). */
    private static final ExecutorService FALLBACK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TimerCall");
        t.setDaemon(true);
        return t;
    });

    /**
     * Calls the public method methodName of target with args. The method is chosen by name and
     * number of parameters; a null argument fits every parameter that is not primitive.
     */
    public static CallResult exec(Object target, long timeout, String methodName, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        Method m = findMethod(target.getClass(), methodName, a);
        if (m == null) {
            System.out.println("TimerCall: Methode " + methodName + " mit " + a.length + " Parametern in "
                    + target.getClass().getName() + " nicht gefunden");
            return new CallResult(RESULT.ERROR, null);
        }
        return run(() -> {
            try {
                return m.invoke(target, a);
            } catch (InvocationTargetException e) {
                Throwable c = e.getCause();
                if (c instanceof Exception) throw (Exception) c;
                throw e;
            }
        }, timeout, methodName);
    }

    /** Runs the adapter with a time limit in milliseconds. */
    public static CallResult callMethode(CallAdapter adapter, int timeout) {
        return run(() -> adapter.callMethode(), timeout, "callMethode");
    }

    private static CallResult run(Callable<Object> job, long timeout, String name) {
        ExecutorService executor = executor();
        if (executor != FALLBACK) return runHere(job, timeout, name);
        Future<Object> f = executor.submit(job);
        try {
            return new CallResult(RESULT.OK, f.get(timeout, TimeUnit.MILLISECONDS));
        } catch (TimeoutException e) {
            f.cancel(true);
            System.out.println("TimerCall: " + name + " nach " + timeout + " ms abgebrochen");
            return new CallResult(RESULT.TIMEOUT, null);
        } catch (ExecutionException e) {
            System.out.println("TimerCall: Fehler in " + name + ": " + e.getCause());
            if (e.getCause() != null) e.getCause().printStackTrace();
            return new CallResult(RESULT.ERROR, null);
        } catch (InterruptedException e) {
            f.cancel(true);
            Thread.currentThread().interrupt();
            return new CallResult(RESULT.ERROR, null);
        }
    }

    /**
     * In a thread of the server the job runs in the calling thread, which the time limit interrupts:
     * a worker of the server's executor shares the caller's registry of entity managers and closes
     * the caller's one when it ends, and it has no FacesContext.
     */
    private static CallResult runHere(Callable<Object> job, long timeout, String name) {
        Thread caller = Thread.currentThread();
        ScheduledFuture<?> alarm = ALARM.schedule(caller::interrupt, timeout, TimeUnit.MILLISECONDS);
        try {
            return new CallResult(RESULT.OK, job.call());
        } catch (Exception e) {
            if (alarm.isDone()) {
                System.out.println("TimerCall: " + name + " nach " + timeout + " ms abgebrochen");
                return new CallResult(RESULT.TIMEOUT, null);
            }
            System.out.println("TimerCall: Fehler in " + name + ": " + e);
            e.printStackTrace();
            return new CallResult(RESULT.ERROR, null);
        } finally {
            alarm.cancel(false);
            Thread.interrupted();
        }
    }

    private static final ScheduledExecutorService ALARM = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TimerCall-Alarm");
        t.setDaemon(true);
        return t;
    });

    /**
     * The managed executor of the Java EE server (its threads may use JNDI, JPA and
     * transactions); only reachable from threads of the server, otherwise plain daemon threads.
     */
    private static ExecutorService executor() {
        try {
            return (ExecutorService) new InitialContext().lookup("java:comp/DefaultManagedExecutorService");
        } catch (Exception e) {
            return FALLBACK;
        }
    }

    private static Method findMethod(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                Class<?> t = wrap(types[i]);
                fits = args[i] == null ? !types[i].isPrimitive() : t.isInstance(args[i]);
            }
            if (fits) return m;
        }
        return null;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return c;
    }
}
