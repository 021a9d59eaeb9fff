/*
 * Drives BeurteilungsHandler the way the grade-book pages do. Each test gets a fresh bean wired to
 * a new EntityManager and transaction, real services built on them, a map-backed ConfigBean and a
 * moodle whose reloadView does nothing. The bean then opens the whole-year grade book of data.lk1.
 * Results are read back through getAlleBeurteilungen and the view name recorded in m, so every
 * check follows a handler call that navigates or reloads. GradeBookData is built once and shared
 * by all tests, and g2 and g4 remove the assessments and columns they add.
 */
package jsf.beurteilung.jsfApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import at.letto.TestDatabase;
import at.letto.beurteilung.GradeBookData;
import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beurteilung.dto.NoteDTO;
import at.letto.beurteilung.dto.StudentDto;
import at.letto.beurteilung.service.BeurteilungConfigServiceDatabase;
import at.letto.beurteilung.service.BeurteilungService;
import at.letto.dto.enums.Semestrierung;
import at.letto.tests.service.TestsService;
import at.letto.tests.service.TestsServiceDatabase;
import daten.database.Deskriptor;
import daten.database.Note;
import daten.database.User;
import letto.TestHandler;
import letto.login.Login;
import letto.moodle;
import melnoRa.dialoge.ConfigBean;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The grade-book jobs through the bean "beurteilung" as the pages call it (G1, G2, G4 with G3's cell input, G7). */
class BeurteilungsHandlerTest {

    /**
     * Built once in daten and read by every test; it holds the teacher, course, pupils, test,
     * assessment types and descriptors the assertions refer to.
     */
    static GradeBookData data;
    EntityManager em;
    BeurteilungsHandler h;
    moodle m;
    /**
     * Backing store for the ConfigBean handed to the handler; its set writes into this map, so a
     * value the handler saves is visible to its later get calls in the same test.
     */
    final Map<String, Object> conf = new HashMap<>();

    @BeforeAll
    static void daten() throws Exception {
        data = new GradeBookData();
    }

    @BeforeEach
    void bean() {
        em = TestDatabase.createEntityManager();
        UserTransaction utx = TestDatabase.transactionOf(em);
        h = new BeurteilungsHandler();
        h.setEm(em);
        h.setUtx(utx);
        h.setBeurteilungsService(new BeurteilungService(em, utx));
        h.setBeurteilungsConfigService(new BeurteilungConfigServiceDatabase(em, utx));
        h.setTestsServiceDatabase(new TestsServiceDatabase(em, utx));
        h.setTestsService(new TestsService(em, utx));
        // Only these three keys answer with a value; any other key the handler asks for reads as
        // null from the map.
        conf.put("angezeigteBeurteilungen", "");
        conf.put("pathUserPhotos", System.getProperty("java.io.tmpdir"));
        conf.put("schuelerPhoto", "SokratesID");
        h.setConf(new ConfigBean() {
            @Override public Object get(String key) { return conf.get(key); }
            @Override public void set(String key, Object obj, User user) { conf.put(key, obj); }
        });
        // With reloadView doing nothing, navigation only records the view name, which the tests
        // read with getViewName.
        m = new moodle() {
            @Override public void reloadView() { } // calls the recorded bean through CDI
        };
        h.setM(m);
        h.setTestHandler(new TestHandler());
        Login login = new Login();
        login.setUser(data.lehrer1);
        h.setLogin(login);
        // The grade book is opened last, after every setter, because schueler and all tests read
        // the data this call loads.
        h.showBeurteilungen(data.lk1.getId(), Semestrierung.GanzesJahr, false);
    }

    private static java.util.Date d(String tag) {
        return java.sql.Timestamp.valueOf(tag + " 12:00:00");
    }

    /**
     * Looks up a pupil's row by user id in the grade book loaded last; it gives null for a pupil
     * who is not in it.
     */
    private StudentDto schueler(User u) {
        return h.getAlleBeurteilungen().getStudentsHash().get(u.getId());
    }

    @Test
    void g1OpensTheGradeBookOfTheClass() {
        assertEquals("beurteilung/beurteilungen", m.getViewName());
        // The key order of the students hash is checked too: p2 comes before p1.
        assertEquals(List.of(data.p2.getId(), data.p1.getId()), List.copyOf(h.getAlleBeurteilungen().getStudentsHash().keySet()));
        assertEquals("2", schueler(data.p1).getTestErgebnisse().get(data.t1.getId()).getNote());
        assertEquals(data.lehrer1.getId(), h.getIdKlassenLehrer());
    }

    @Test
    void g2CreatesAndDeletesAnIndividualAssessmentAndRefusesADateOutsideTheYear() {
        h.addBeurteilungIndivid(schueler(data.p2));
        assertEquals("beurteilung/neueBeurteilung", m.getViewName());
        h.setSelBeurteilungsart(h.getBeurteilungsConfigDTO().getBeurteilungsartHash().get(data.ma));
        h.changeArt();
        h.getBeurteilung().setProzent(80.);
        // A date outside the school year: the save is refused, the form stays open and no
        // assessment is stored.
        h.getBeurteilung().setDatum(d("2020-01-01"));
        h.saveBeurtIndivid();
        assertEquals("beurteilung/neueBeurteilung", m.getViewName());
        assertTrue(schueler(data.p2).getIndivBeurteilungen().isEmpty());

        // The same form with a date inside the year; this save succeeds and returns to the grade
        // book.
        h.getBeurteilung().setDatum(d("2025-12-01"));
        h.saveBeurtIndivid();
        assertEquals("beurteilung/beurteilungen", m.getViewName());
        BeurteilungDTO b = schueler(data.p2).getIndivBeurteilungen().get(0);
        assertEquals("2", b.getNote(), "the grade of 80 %");
        assertEquals(data.ma, b.getBeurteilungsart());

        h.showBeurteilungIndivid(b);
        h.deleteBeurtIndivid();
        // An explicit reload is needed here, because schueler reads the grade book as last loaded
        // and the delete does not return to it.
        h.showBeurteilungen(data.lk1.getId(), Semestrierung.GanzesJahr, false);
        assertTrue(schueler(data.p2).getIndivBeurteilungen().isEmpty());
    }

    @Test
    void g4SavesAClassWideColumnOnlyWithANameAndImportsTheGradesInTheShownOrder() {
        h.neueKlassenbeurteilung();
        int anzahl = h.getAlleBeurteilungen().getKlassenBeurteilungen().size();
        // A save before any name is set must not add a column, which the size taken beforehand
        // proves.
        h.saveKlassenBeurteilung();
        assertEquals(anzahl, h.getAlleBeurteilungen().getKlassenBeurteilungen().size(), "no column without a name");

        h.getKlassenBeurteilung().setName("SA 1");
        h.getKlassenBeurteilung().setDatum(d("2025-12-05"));
        // The grades are taken in the order the pupils are shown, p2 then p1, so "1, 3" gives p2 a
        // 1 and p1 a 3.
        h.getKlassenBeurteilung().setImportNoten("1, 3");
        h.setSelBeurteilungsart(h.getBeurteilungsConfigDTO().getBeurteilungsartHash().get(data.sa));
        h.saveKlassenBeurteilung();
        int idKb = h.getKlassenBeurteilung().getId();

        // After the reload the pupils' rows hold the new column's cells, keyed by idKb.
        h.showBeurteilungen(data.lk1.getId(), Semestrierung.GanzesJahr, false);
        assertEquals("1", schueler(data.p2).getKlassenBeurteilungen().get(idKb).getNote());
        assertEquals("3", schueler(data.p1).getKlassenBeurteilungen().get(idKb).getNote(), "\", \" separates one grade from the next");
        h.setKlassenBeurteilung(h.getAlleBeurteilungen().getKlassenBeurteilungen().get(idKb));
        // The column is removed again so that other tests on the shared data see the original
        // columns.
        h.delKlassenBeurteilung();
    }

    @Test
    void g7ANegativeLehrinhaltMarksItsOnlyDescriptorAndAnotherGradeClearsIt() {
        StudentDto eva = schueler(data.p1);
        // The pupil's overall grade for the selected semester is set to 5 and saved before any
        // Lehrinhalt is marked negative.
        NoteDTO n = eva.getNote(h.getAlleBeurteilungen().getSelSemester());
        n.setNote("5");
        h.saveNote(n, false);
        h.showKompetenzenUserDetail(eva.getId());
        // The flag is set in the DTO map first, as the page would, and changeNegativLehrinhalt
        // then acts on it; d1 is the only descriptor of li1, so d1 alone becomes negative.
        eva.getNegativeLehrinhalte().put(data.li1.getId(), true);
        h.changeNegativLehrinhalt(eva.getId(), data.li1.getId());
        assertTrue(eva.getNegativeDeskriptoren().get(data.d1.getId()));
        assertEquals(List.of(data.d1.getId()), negativeDeskriptoren(n.getId()));

        // Saving any other grade, here 2, clears the stored negative descriptors.
        n.setNote("2");
        h.saveNote(n, false);
        assertTrue(negativeDeskriptoren(n.getId()).isEmpty());
    }

    /**
     * A fresh EntityManager plus a refresh makes the list come from the database rather than from
     * entities cached by the handler.
     */
    private List<Integer> negativeDeskriptoren(int idNote) {
        EntityManager e = TestDatabase.createEntityManager();
        Note note = e.find(Note.class, idNote);
        e.refresh(note);
        return note.getNegativeDeskriptoren().stream().map(Deskriptor::getId).toList();
    }
}
