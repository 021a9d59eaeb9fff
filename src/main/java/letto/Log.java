package letto;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import daten.database.LogMsg;

/** Server log: messages go to standard output and, after setDatabaseLogMode, also into the table LogMsg. */
public class Log {

    private static EntityManager em;
    private static UserTransaction utx;

    /** From now on every message is also stored as a LogMsg row. */
    public static void setDatabaseLogMode(EntityManager em, UserTransaction utx) {
        Log.em = em;
        Log.utx = utx;
    }

    public static void Msg1(String message) {
        System.out.println(getCurrentTime() + " " + message);
        if (em != null && utx != null) saveMessage(message);
    }

    private static void saveMessage(String message) {
        boolean own = false;
        try {
            // inside a running transaction the row joins it, otherwise it gets its own
            own = utx.getStatus() == Status.STATUS_NO_TRANSACTION;
            if (own) utx.begin();
            em.persist(new LogMsg(new Date(), message));
            if (own) utx.commit();
        } catch (Exception e) {
            if (own) {
                try { utx.rollback(); } catch (Exception e1) { }
            }
            System.out.println("Log-Eintrag konnte nicht gespeichert werden: " + getExceptionMessage(e));
        }
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Class and message of an exception, e.g. "ConnectException: Connection refused". */
    public static String getExceptionMessage(Exception e) {
        if (e == null) return "";
        String m = e.getMessage();
        return e.getClass().getSimpleName() + (m == null ? "" : ": " + m);
    }
}
