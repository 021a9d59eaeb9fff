package at.letto.repositories;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

/** Base of the repositories: the EntityManager and the transaction they work with. */
public class Repository {

    protected EntityManager em;
    protected UserTransaction utx;

    public Repository(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    /** Runs an update or delete query in its own transaction; a failure is rolled back and printed. */
    protected void execUpdateQuery(Query q) {
        try {
            utx.begin();
            q.executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e2) { }
            e.printStackTrace();
        }
    }
}
