/*
 * Adds or removes descriptors and Lehrinhalte in the negative lists of a stored grade (Note). Each
 * public change runs through aendere, which opens a transaction, loads the Note by id, applies the
 * given change, and commits.
 */
package at.letto.kompetenzen.service;

import at.letto.beurteilung.dto.NoteDTO;
import at.letto.kompetenzen.repository.KompetenzenRepo;

import daten.database.Note;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Stores which descriptors and Lehrinhalte a fail (semester grade) rests on. */
public class KompetenzenServiceDatabase {

    private final EntityManager em;
    private final UserTransaction utx;
    private final KompetenzenRepo kompetenzenRepo;

    public KompetenzenServiceDatabase(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
        this.kompetenzenRepo = new KompetenzenRepo(em, utx);
    }

    /**
     * The change to apply to the loaded Note inside the open transaction.
     */
    private interface Aenderung { void an(Note n); }

    /**
     * Returns true only when the Note exists and the commit succeeds. A missing Note still commits
     * an empty transaction and returns false. Any exception rolls back, prints the stack trace and
     * returns false.
     */
    private boolean aendere(int idNote, Aenderung a) {
        try {
            utx.begin();
            Note n = em.find(Note.class, idNote);
            if (n != null) a.an(n);
            utx.commit();
            return n != null;
        } catch (Exception e) {
            // A failing rollback is ignored, so the original exception is still printed and false
            // is returned.
            try { utx.rollback(); } catch (Exception e1) { }
            e.printStackTrace();
            return false;
        }
    }

    public boolean changeNegativerDeskriptor(int idNote, int idDeskriptor, boolean set) {
        return aendere(idNote, n -> {
            // Removing first leaves no entry for the id, and adding then puts back exactly one, so
            // calling with set true twice keeps a single entry. If the descriptor cannot be found,
            // set true leaves it removed.
            n.getNegativeDeskriptoren().removeIf(d -> d.getId() == idDeskriptor);
            if (set) kompetenzenRepo.findDeskriptor(idDeskriptor).ifPresent(d -> n.getNegativeDeskriptoren().add(d));
        });
    }

    /**
     * Only the id of the given NoteDTO is used; the grade itself is reloaded inside the
     * transaction.
     */
    public boolean changeNegativerLehrinhalt(NoteDTO note, int idLehrinhalt, boolean set) {
        return aendere(note.getId(), n -> {
            n.getNegativerLehrinhalt().removeIf(l -> l.getId() == idLehrinhalt);
            if (set) kompetenzenRepo.findLehrinhalt(idLehrinhalt).ifPresent(l -> n.getNegativerLehrinhalt().add(l));
        });
    }
}
