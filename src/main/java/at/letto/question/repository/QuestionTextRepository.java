/*
 * Reads and writes the stored texts of a question: a check for whether a text is already recorded,
 * the whole history of one question as DTOs, a lookup by row id, and a save that inserts or merges
 * inside its own UserTransaction.
 */
package at.letto.question.repository;

import at.letto.question.dto.QuestionTextHistoryDTO;

import daten.database.QuestionTextHistory;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class QuestionTextRepository {

    private final EntityManager em;
    private final UserTransaction utx;

    public QuestionTextRepository(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    public boolean containsText(long idQuestion, String text) {
        // The text is compared with LIKE, so any % or _ inside it acts as a wildcard; a count
        // above zero means at least one matching row exists.
        String sql = "select count(t) from QuestionTextHistory t where t.idQuestion = :idQuestion and t.text like :text";
        return em.createQuery(sql, Long.class).setParameter("idQuestion", idQuestion).setParameter("text", text).getSingleResult() > 0;
    }

    public List<QuestionTextHistoryDTO> findTextHistory(long idQuestion) {
        // The constructor expression builds the DTOs straight from the query, newest timestamp
        // first, so no managed entities reach the caller.
        String sql = "select new at.letto.question.dto.QuestionTextHistoryDTO(t.id, t.idQuestion, t.text, t.timestamp) " +
                " from QuestionTextHistory t where t.idQuestion = :idQuestion order by t.timestamp desc ";
        return em.createQuery(sql, QuestionTextHistoryDTO.class)
            .setParameter("idQuestion", idQuestion)
            .getResultList();
    }

    public Optional<QuestionTextHistory> findById(long id) {
        String sql = "select t from QuestionTextHistory t where t.id = :id";
        try {
            return Optional.of(em.createQuery(sql, QuestionTextHistory.class).setParameter("id", id).getSingleResult());
        } catch (Exception e) {
            return  Optional.empty();
        }
    }

    public void save(QuestionTextHistory questionTextHistory) {
        try {
            utx.begin();
            // An id above zero is taken to be an existing row and merged; an id of zero or below
            // is inserted with persist.
            if (questionTextHistory.getId() > 0) em.merge(questionTextHistory);
            else em.persist(questionTextHistory);
            utx.commit();
        } catch (Exception e) {
            // A failure is rolled back and not passed on, so the caller cannot tell whether the
            // row was written.
            try { utx.rollback(); } catch (Exception e2) {}
        }
    }
}
