package daten.database;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.TestDatabase;
import at.letto.dto.enums.Level;
import at.letto.dto.enums.QuestionType;
import at.letto.tools.LicenseKey;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;
import org.junit.jupiter.api.Test;

/** Job Q9: copy a question, find a stored match in MariaDB, protect and unlock, competences. */
class QuestionStoreTest {

    static Question store(EntityManager em, Question q) throws Exception {
        UserTransaction utx = TestDatabase.transactionOf(em);
        utx.begin();
        em.persist(q);
        utx.commit();
        return q;
    }

    @Test
    void q9CloneAndFindTheStoredMatchByIdOrMd5() throws Exception {
        EntityManager em = TestDatabase.createEntityManager();
        Question q = QuestionJobsTest.ohm();
        q.setName("Ohm-" + System.nanoTime() + "-3");
        q.calcMd5();
        store(em, q);
        assertTrue(q.getId() > 0);

        // an imported copy of the same question: found by id in the same database, else by md5
        Question copy = q.clone();
        assertEquals(0, copy.getId());
        assertEquals(1, copy.getRevNrServer());
        assertEquals(q.getFirstSubquestion().getAnswers().get(0).getText(), copy.getFirstSubquestion().getAnswers().get(0).getText());
        assertNotSame(q.getDataset("U"), copy.getDataset("U"));
        assertEquals(q.getDataset("U").getItems(), copy.getDataset("U").getItems());
        copy.setId(q.getId());
        EntityManager em2 = TestDatabase.createEntityManager();
        assertEquals(q.getId(), Question.find(copy, true, em2).getId());
        copy.setId(987654321L);
        assertEquals(q.getId(), Question.find(copy, false, em2).getId());
        assertEquals(q.getName(), Question.findId(q.getId(), em2).getName());

        // a question not stored yet comes back itself, with id 0, to be stored as new
        copy.changeName();
        assertTrue(copy.getName().endsWith("-4"), copy.getName());
        copy.calcMd5();
        assertSame(copy, Question.find(copy, false, em2));
        assertEquals(0, copy.getId());
        assertNull(Question.findId(987654321L, em2));
        // the renamed copy with the stored id is the same question, in a hash set too
        copy.setId(q.getId());
        assertTrue(new java.util.HashSet<>(java.util.List.of(q)).contains(copy));
    }

    @Test
    void q9ProtectedQuestionOpensOnlyWithItsKey() {
        Question q = QuestionJobsTest.ohm();
        String text = q.getQuestionText().getText();
        q.encryt("Elektro", "k3y");
        assertEquals("Elektro;" + at.letto.tools.ENCRYPT.md5(text), q.getLicenceKey());
        assertNotEquals(text, q.getQuestionText().getText());

        // a licence key that the licence server did not sign does not open it, nor does none
        String unsigned = Base64.getUrlEncoder().encodeToString("sammlung.Elektro=k3y".getBytes(StandardCharsets.UTF_8)) + ".x";
        for (LicenseKey l : new LicenseKey[]{new LicenseKey(unsigned), new LicenseKey(""), null}) {
            Question p = q.cloneComplete();
            assertEquals("", p.loadQuestion(0, null, l, null));
            assertNotEquals(text, p.getQuestionText().getText());
            assertTrue(p.isDecryptError());
        }
        // the owner of the key unlocks it for good; a wrong key changes nothing
        q.decryt("falsch");
        assertFalse(q.getLicenceKey().isEmpty());
        q.decryt("k3y");
        assertEquals(text, q.getQuestionText().getText());
        assertEquals("", q.getLicenceKey());
    }

    @Test
    void q9AssignTheCompetenceOfTheCategory() {
        Question q = QuestionJobsTest.ohm();
        q.setQuestionType(QuestionType.MoodleClozeCalc);
        q.insSubQuestion(-1, at.letto.dto.enums.SQMODE.CALCULATED, null, null, "1%", "100");
        assertFalse(q.hasKompetenzen());
        Kompetenz k = new Kompetenz();
        k.setId(41);
        k.setKompetenz("Ohmsches Gesetz");
        Category cat = new Category();
        cat.setKomp(k);
        cat.setLevel(Level.Grundlagen);
        q.setKompetenzenToCategory(cat, false);
        q.setKompetenzenToCategory(cat, false);
        assertTrue(q.hasKompetenzen());
        assertFalse(q.hasDifferentKompetenzen());
        for (SubQuestion sq : q.getSubQuestions()) {
            assertEquals(1, sq.getKompetenzenLink().size());
            assertEquals(k, sq.getKompetenzenLink().get(0).getKompetenz());
        }
        // the competences go with a copy of the question
        assertEquals("41:Grundlagen", q.clone().getSubQuestions().get(1).getKompetenzenString());
    }
}
