/*
 * Checks that QuestionTextService.saveHistory stores a text that repeats the last saved one only
 * once, and that loadHistory returns the entries newest first.
 */
package at.letto.question.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.letto.TestDatabase;
import at.letto.question.dto.QuestionTextHistoryDTO;
import java.util.List;
import javax.persistence.EntityManager;
import org.junit.jupiter.api.Test;

class QuestionTextServiceTest {

    @Test
    void historyKeepsEachTextOnceNewestFirst() throws Exception {
        EntityManager em = TestDatabase.createEntityManager();
        QuestionTextService service = new QuestionTextService(em, TestDatabase.transactionOf(em));
        // A nanoTime value as question id keeps entries from other runs out of this history.
        long idQuestion = System.nanoTime();
        service.saveHistory(idQuestion, "<p>Berechne R</p>");
        service.saveHistory(idQuestion, "<p>Berechne R</p>");
        // Waiting over a second gives the last save a later time than the first two, so the
        // expected order does not depend on saves made within the same second.
        Thread.sleep(1100);
        service.saveHistory(idQuestion, "<p>Berechne U</p>");
        List<QuestionTextHistoryDTO> history = service.loadHistory(idQuestion);
        assertEquals(2, history.size());
        assertEquals("<p>Berechne U</p>", history.get(0).getText());
        assertEquals("<p>Berechne R</p>", history.get(1).getText());
    }
}
