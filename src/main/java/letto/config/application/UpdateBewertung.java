package letto.config.application;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * Migrations of the grading data to the database versions 13, 14 and 15 (Info row db_change).
 * The grading tables of this program are created from the entities in their version-15 form,
 * and no older grading layout exists in it, so there is nothing to convert: the steps only
 * let updateDatabase raise the version.
 */
public class UpdateBewertung {

    public static void doUpdate(EntityManager em, UserTransaction utx) {
    }

    public static void doUpdate14(EntityManager em, UserTransaction utx) {
    }

    public static void doUpdate15(EntityManager em, UserTransaction utx) {
    }
}
