package at.letto.repositories;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Base of the repositories: the EntityManager and the transaction they work with. */
public class Repository {

    protected EntityManager em;
    protected UserTransaction utx;

    public Repository(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }
}
