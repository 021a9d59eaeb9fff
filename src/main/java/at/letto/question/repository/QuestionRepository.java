/*
 * Looks up a single Question by id through the supplied EntityManager; a missing row or any query
 * failure comes back as an empty Optional.
 */
package at.letto.question.repository;

import daten.database.Question;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class QuestionRepository {

    private final EntityManager em;
    private final UserTransaction utx;

    public QuestionRepository(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    public Optional<Question> findQuestionById(int id) {
        try {
            String sql = "select q from Question q where q.id = :id";
            // getSingleResult throws when no row matches, so the catch below turns that, and every
            // other exception, into Optional.empty().
            return Optional.of(em.createQuery(sql, Question.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception e) {
            return  Optional.empty();
        }
    }
}
