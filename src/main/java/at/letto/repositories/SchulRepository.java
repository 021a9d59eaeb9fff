/*
 * Looks up a Schule by primary key through the inherited EntityManager.
 */
package at.letto.repositories;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import daten.database.Schule;

/** Queries for schools. */
public class SchulRepository extends Repository {

    public SchulRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    public Optional<Schule> findById(int id) {
        // em.find returns null when no row has this id, which becomes an empty Optional.
        return Optional.ofNullable(em.find(Schule.class, id));
    }
}
