/*
 * Tests ConfigServiceDatabase on GradeBookData in two parts. One reads and writes config values
 * for a school and for single users, with global entries, locked entries and user overrides. The
 * other cleans up a school year, deleting answers, attempts and activities in turn. Key names
 * carry data.n so values from other runs stay apart. Results are read back through fresh
 * EntityManagers, not the service's own context.
 */
package letto.config.service;

import static org.junit.jupiter.api.Assertions.*;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.Test;

import at.letto.TestDatabase;
import at.letto.repositories.ConfigRepository;
import java.util.List;
import at.letto.beurteilung.GradeBookData;
import at.letto.dto.enums.ConfigTyp;
import daten.database.GlobalConfig;
import daten.database.TestVersuch;

/** Jobs S2 (config values of a school and a user) and S3 (clean-up of a school year). */
class ConfigServiceDatabaseTest {

    @Test
    void s2ReadsAndWritesConfigValuesOfASchoolAndAUser() throws Exception {
        GradeBookData data = new GradeBookData();
        EntityManager em = TestDatabase.createEntityManager();
        UserTransaction utx = TestDatabase.transactionOf(em);
        int idSchule = data.schule.getId();
        // Four keys: an editable school entry, a global entry without a school, an editable school
        // entry with null text, and fest, which the service creates below.
        String farbe = "farbe" + data.n, fest = "fest" + data.n, global = "global" + data.n, leer = "leer" + data.n;
        utx.begin();
        // data.schule is merged first, so the entry refers to a Schule managed in this context.
        GlobalConfig g = new GlobalConfig(); g.setName(farbe); g.setText("blau"); g.setEditable(true); g.setSchule(em.merge(data.schule)); em.persist(g);
        GlobalConfig gl = new GlobalConfig(); gl.setName(global); gl.setText("für alle"); em.persist(gl);
        GlobalConfig ohne = new GlobalConfig(); ohne.setName(leer); ohne.setText(null); ohne.setEditable(true); ohne.setSchule(g.getSchule()); em.persist(ohne);
        utx.commit();

        ConfigServiceDatabase cs = new ConfigServiceDatabase(em, utx);
        // fest is created through the service for the school; a user's later attempt to change it
        // is refused with a message.
        cs.set(fest, 5, null, "Hilfe", idSchule);
        assertEquals(5, cs.getGlobalConfObject(fest, idSchule));
        assertEquals("für alle", cs.loadAllConfigParams(idSchule).get(global).getText(), "global entries count for every school");

        // An empty string means success; the user value for farbe is stored only for p1, and p2
        // still reads the school's blau.
        assertEquals("", cs.set(farbe, "rot", ConfigTyp.TEXT, data.p1, null, null));
        assertEquals("rot", cs.get(farbe, data.p1));
        assertEquals("rot", cs.loadAllUserParams(data.p1.getId()).get(farbe).getText());
        assertEquals("blau", cs.get(farbe, data.p2));
        assertEquals("Dieser Konfigurations-Eintrag darf von ihnen nicht ver\u00e4ndert werden!", cs.set(fest, "7", ConfigTyp.INT, data.p1, null, null));
        assertEquals(5, cs.get(fest, data.p1));

        assertEquals("", cs.set(farbe, "blau", ConfigTyp.TEXT, data.p1, null, null));
        assertEquals("blau", cs.get(farbe, data.p1));
        // The ConfigUser rows are counted with a fresh EntityManager, so the service's context
        // cannot hide a leftover row.
        assertTrue(TestDatabase.createEntityManager().createQuery("select c from ConfigUser c where c.user.id = :u", Object.class)
                .setParameter("u", data.p1.getId()).getResultList().isEmpty(), "the override equal to the school's value is dropped");

        // a school entry without text: the user's entry is changed; a key nobody has reads as null
        cs.set(leer, "a", ConfigTyp.TEXT, data.p1, null, null);
        assertEquals("", cs.set(leer, "b", ConfigTyp.TEXT, data.p1, null, null));
        assertEquals("b", cs.get(leer, data.p1));
        assertNull(cs.get("fehlt" + data.n, data.p1.getId()));
    }

    @Test
    void s3CleansUpASchoolYear() throws Exception {
        GradeBookData data = new GradeBookData();
        EntityManager em = TestDatabase.createEntityManager();
        ConfigServiceDatabase cs = new ConfigServiceDatabase(em, TestDatabase.transactionOf(em));
        int idSj = data.sj.getId();

        // The clean-up runs in order: old answers, all answers, attempts, then activities, each
        // step working on what the one before left.
        cs.removeOldAnswers(idSj);
        assertEquals(1, antworten(data.td1.getId()), "only the latest answer stays");

        cs.removeAllAnswers(idSj);
        TestVersuch v = TestDatabase.createEntityManager().find(TestVersuch.class, data.v1.getId());
        // The points 1.5 and 2.5 come from the latest answers, the maximum is 5.0, and the attempt
        // is marked finished.
        assertEquals(1.5 + 2.5, v.getPunkteIst(), 1e-9, "rescored from the latest answers before they go");
        assertEquals(5.0, v.getPunkteSoll());
        assertTrue(v.isFinished());
        assertEquals(0, antworten(data.td1.getId()));

        cs.removeTestVersuche(idSj);
        assertEquals(0L, TestDatabase.createEntityManager().createQuery("select count(v) from TestVersuch v where v.id = :id", Long.class)
                .setParameter("id", data.v1.getId()).getSingleResult());
        cs.removeActivities(idSj);
        assertEquals(0L, TestDatabase.createEntityManager().createQuery("select count(a) from Activity a where a.idLk = :lk", Long.class)
                .setParameter("lk", data.lk1.getId()).getSingleResult());
    }

    @Test
    void s3DeletesTheSubquestionRowsOfAttempts() throws Exception {
        GradeBookData data = new GradeBookData();
        EntityManager em = TestDatabase.createEntityManager();
        // The repository is called directly with a list holding only the attempt v1; the
        // subquestion rows linked through td1 must be gone.
        new ConfigRepository(em, TestDatabase.transactionOf(em)).deleteAllTestAnswerSubquestions(List.of(data.v1.getId()));
        assertEquals(0L, TestDatabase.createEntityManager().createQuery("select count(s) from TestAnswerSubQuestion s where s.parent.testDetail.id = :d", Long.class)
                .setParameter("d", data.td1.getId()).getSingleResult());
    }

    /**
     * Counts the TestAntwort rows of one test detail through a fresh EntityManager.
     */
    static long antworten(int idTestDetail) {
        return TestDatabase.createEntityManager().createQuery("select count(a) from TestAntwort a where a.testDetail.id = :d", Long.class)
                .setParameter("d", idTestDetail).getSingleResult();
    }
}
