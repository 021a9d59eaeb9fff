/*
 * Stores a new short-answer question with one entity manager, then loads it by id through
 * QuestionServiceDatabase built on a second entity manager. The second manager is a separate
 * persistence context, so the loaded object is read from the database and not handed back from the
 * first one. Name, type, text and first answer must survive the round trip, and id -1 must give an
 * empty Optional.
 */
package at.letto.question.service;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.TestDatabase;
import at.letto.dto.enums.QuestionType;
import daten.database.Question;
import java.util.Optional;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;
import org.junit.jupiter.api.Test;

/** Job Q10: load a stored question by its id. */
class QuestionServiceDatabaseTest {

    @Test
    void q10LoadAQuestionById() throws Exception {
        EntityManager em = TestDatabase.createEntityManager();
        UserTransaction utx = TestDatabase.transactionOf(em);
        Question q = new Question(QuestionType.MoodleShortAnswer);
        // The nanoTime suffix sets this question apart from rows that earlier runs left in the
        // test database.
        q.setName("Hauptstadt " + System.nanoTime());
        q.getQuestionText().setText("<p>Hauptstadt von Tirol?</p>");
        q.getFirstSubquestion().getAnswers().get(0).setText("Innsbruck");
        utx.begin();
        em.persist(q);
        // The commit must come before the lookup, or the second manager cannot see the row.
        utx.commit();

        EntityManager em2 = TestDatabase.createEntityManager();
        QuestionServiceDatabase service = new QuestionServiceDatabase(em2, TestDatabase.transactionOf(em2));
        Question loaded = service.findQuestionById((int) q.getId()).get();
        // A different instance shows the result came from a query, not from the manager that
        // persisted q.
        assertNotSame(q, loaded);
        assertEquals(q.getName(), loaded.getName());
        assertEquals(QuestionType.MoodleShortAnswer, loaded.getQuestionType());
        assertEquals("<p>Hauptstadt von Tirol?</p>", loaded.getQuestionText().getText());
        assertEquals("Innsbruck", loaded.getFirstSubquestion().getAnswers().get(0).getText());
        assertEquals(Optional.empty(), service.findQuestionById(-1));
    }
}
