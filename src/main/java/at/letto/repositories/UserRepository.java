/*
 * Looks up users by primary key and reaches a user's Schule through the User entity.
 */
package at.letto.repositories;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import daten.database.Schule;
import daten.database.User;

/** Queries for users. */
public class UserRepository extends Repository {

    public UserRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    public Optional<User> findById(int id) {
        return Optional.ofNullable(em.find(User.class, id));
    }

    public Optional<Schule> findSchuleByUser(int idUser) {
        // Empty if no user has this id or getSchule returns null, as Optional.map turns a null
        // result into empty.
        return findById(idUser).map(User::getSchule);
    }
}
