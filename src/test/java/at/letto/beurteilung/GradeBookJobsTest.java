/*
 * Runs the grade-book jobs against a real database. Each test builds a new GradeBookData, whose
 * rows are already committed and detached, and then a second EntityManager with its own
 * UserTransaction wrapper that every service and repository under test shares. Results are mostly
 * checked by loading the grade book again through load, so each save is verified as the next load
 * reads it. A column made by onlineTest is kept in the field spalte and deleted after each test.
 */
package at.letto.beurteilung;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;
import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import at.letto.TestDatabase;
import at.letto.beurteilung.dto.AlleBeurteilungenDTO;
import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beurteilung.dto.KlassenBeurteilungDTO;
import at.letto.beurteilung.dto.NoteDTO;
import at.letto.beurteilung.dto.StudentDto;
import at.letto.beurteilung.dto.TestDTO;
import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.beurteilung.service.BeurteilungService;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import at.letto.dto.enums.Semestrierung;
import at.letto.kompetenzen.dto.QuestionKompetenzenInfoDTO;
import at.letto.kompetenzen.repository.KompetenzenRepo;
import at.letto.kompetenzen.service.KompetenzenService;
import at.letto.kompetenzen.service.KompetenzenServiceDatabase;
import at.letto.tests.dto.SelectEmptyTestsDTO;
import at.letto.tests.repository.TestsRepository;
import at.letto.tests.service.TestsService;
import at.letto.tests.service.TestsServiceDatabase;
import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.BeurteilungsartGlobal;
import daten.database.Kompetenz;
import daten.database.KompetenzBeurteilung;
import daten.database.Lehrinhalt;
import daten.database.Note;
import daten.database.TestVersuch;
import daten.database.User;
import letto.config.application.ConfigApplication;
import melnoRa.dialoge.CreateTest;

/** The grade-book jobs G1-G13 and T2, run through the services as the grade-book bean calls them. */
class GradeBookJobsTest {

    /**
     * JUnit creates a new instance for each test method, so these fields and the data rows belong
     * to one test only.
     */
    GradeBookData data;
    EntityManager em;
    UserTransaction utx;
    BeurteilungService service;

    @BeforeEach
    void setUp() throws Exception {
        // The data comes first, from its own EntityManager; the service then works on a separate
        // one that sees only the committed rows.
        data = new GradeBookData();
        em = TestDatabase.createEntityManager();
        utx = TestDatabase.transactionOf(em);
        service = new BeurteilungService(em, utx);
    }

    /**
     * Fetches the teacher's schema first and passes it on, together with the comma-joined names of
     * this run's Test and SA arts.
     */
    AlleBeurteilungenDTO load(int idLk, boolean global, Semestrierung sem) {
        BeurteilungsconfigDTO schema = service.getSchema(idLk);
        return service.loadBeurteilungen(idLk, global, sem, data.test + "," + data.sa, schema);
    }

    /**
     * p1's row, looked up by user id; null if the pupil is missing from the loaded grade book.
     */
    StudentDto eva(AlleBeurteilungenDTO a) { return a.getStudentsHash().get(data.p1.getId()); }

    @Test
    void g1LoadsTheGradeBookWithTestsAttemptsAndSums() {
        AlleBeurteilungenDTO a = load(data.lk1.getId(), false, Semestrierung.GanzesJahr);
        assertEquals("1A" + data.n, a.getKlassenInfoDTO().getKlasse());
        assertEquals(2, a.getKlassenInfoDTO().getUnterrichtendeLehrer().size());
        // Compares the key order of the pupil map, so the map must keep the order in which the
        // service inserts the pupils.
        assertEquals(List.of(data.p2.getId(), data.p1.getId()), List.copyOf(a.getStudentsHash().keySet()), "sorted by name: Adler, Maier");
        assertEquals(2, a.getTests().get(data.test).size());
        TestDTO t1 = a.getTests().get(data.test).get(0);
        assertEquals(data.t1.getId(), t1.getIdTest());
        assertEquals(5.0, t1.getPunkteSoll());
        assertEquals("2", eva(a).getTestErgebnisse().get(data.t1.getId()).getNote(), "4 of 5 points = 80 %");
        assertEquals(0.8, eva(a).getErgebnis().getProzent(), 1e-9);
        assertEquals("2", eva(a).getErgebnis().getNote());

        // Winter shows only t1 and summer only t2, because their dates fall on either side of the
        // school year's semester date.
        AlleBeurteilungenDTO winter = load(data.lk1.getId(), false, Semestrierung.Wintersemester);
        assertEquals(List.of(data.t1.getId()), winter.getTests().get(data.test).stream().map(TestDTO::getIdTest).toList());
        AlleBeurteilungenDTO sommer = load(data.lk1.getId(), false, Semestrierung.Sommersemester);
        assertEquals(List.of(data.t2.getId()), sommer.getTests().get(data.test).stream().map(TestDTO::getIdTest).toList());
        // p1 has no attempt on t2, so the summer view has no test results for her.
        assertTrue(eva(sommer).getTestErgebnisse().isEmpty());

        // the view of all teachers of the subject, from the second teacher, with a sum column per teacher
        AlleBeurteilungenDTO global = load(data.lk2.getId(), true, Semestrierung.GanzesJahr);
        assertEquals(2, global.getTests().get(data.test).size());
        // The sum mode adds one sum column per teacher of the subject, so two columns here; lk1's
        // column name is a sum sign followed by surname and first name.
        service.calcSummenModus(global);
        assertEquals(2, global.getKbList().size());
        assertEquals("∑ Huber Anna", global.getKbList().stream().filter(kb -> kb.getId() == data.lk1.getId()).findFirst().get().getName());
    }

    @Test
    void g2SavesChangesAndDeletesAnIndividualAssessment() {
        int idLk = data.lk1.getId();
        AlleBeurteilungenDTO a = load(idLk, false, Semestrierung.GanzesJahr);
        BeurteilungDTO b = new BeurteilungDTO();
        b.setIdLk(idLk); b.setIdUser(data.p2.getId()); b.setDatum(GradeBookData.d("2025-12-01")); b.setBeurteilungsart(data.ma);
        // The grade is given as a percentage string, and the returned message must report success
        // before the DTO is saved.
        assertTrue(service.changeBeurt(b, "87.5%", a.getSchema().getBeurteilungsartHash().get(data.ma)).msg.isOk());
        BeurteilungDTO saved = service.save(b, a.getSchema());
        assertTrue(saved.getId() > 0);
        // setBeurteilung updates the loaded grade book in memory, so p2's result already shows
        // grade 1 without reloading.
        a.setBeurteilung(saved);
        assertEquals("1", a.getStudentsHash().get(data.p2.getId()).getErgebnis().getNote());

        AlleBeurteilungenDTO neu = load(idLk, false, Semestrierung.GanzesJahr);
        BeurteilungDTO geladen = neu.getStudentsHash().get(data.p2.getId()).getIndivBeurteilungen().get(0);
        assertEquals("1", geladen.getNote());
        // Changing and saving the loaded DTO updates the existing row; the reload then shows 4 as
        // the first and only assessment.
        service.changeBeurt(geladen, "4", neu.getSchema().getBeurteilungsartHash().get(data.ma));
        service.save(geladen, neu.getSchema());
        assertEquals("4", load(idLk, false, Semestrierung.GanzesJahr).getStudentsHash().get(data.p2.getId()).getIndivBeurteilungen().get(0).getNote());

        service.delBeurteilung(geladen);
        assertTrue(load(idLk, false, Semestrierung.GanzesJahr).getStudentsHash().get(data.p2.getId()).getIndivBeurteilungen().isEmpty());
    }

    @Test
    void g4SavesAClassWideColumnWithPartsImportedGradesAndDeletesIt() {
        int idLk = data.lk1.getId();
        AlleBeurteilungenDTO a = load(idLk, false, Semestrierung.GanzesJahr);
        BeurteilungsconfigDTO schema = a.getSchema();
        KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
        kb.setIdLk(idLk); kb.setName("SA 1"); kb.setDatum(GradeBookData.d("2025-12-05")); kb.setGewichtung(2);
        assertEquals("", kb.setBeurteilungsart(schema.getBeurteilungsartHash().get(data.sa)));
        // Saving the column creates its parts from the SA art's part string; the persisted second
        // part then has a positive id.
        kb = service.save(kb, schema);
        assertEquals(List.of("Theorie", "Praxis"), kb.getSubKlassenbeurteilungen().stream().map(KlassenBeurteilungDTO::getName).toList());
        assertTrue(kb.getSubKlassenbeurteilungen().get(1).getId() > 0);
        a.addKlassenbeurteilung(kb);

        // the grades "1;3" go to the pupils in the displayed order (Adler, Maier)
        String[] noten = "1;3".split("[;,\\s]+");
        int i = 0;
        for (StudentDto s : a.getStudentsHash().values()) {
            BeurteilungDTO b = new BeurteilungDTO();
            b.setIdLk(idLk); b.setIdUser(s.getId()); b.setIdKlassenbeurteilung(kb.getId()); b.setBeurteilungsart(data.sa); b.setDatum(kb.getDatum());
            service.changeBeurt(b, noten[i++], schema.getBeurteilungsart(b));
            a.setBeurteilung(service.save(b, schema));
        }
        AlleBeurteilungenDTO neu = load(idLk, false, Semestrierung.GanzesJahr);
        KlassenBeurteilungDTO kbNeu = neu.getKlassenBeurteilungen().get(kb.getId());
        assertEquals(2, kbNeu.getSubKlassenbeurteilungen().size());
        assertEquals("1", neu.getStudentsHash().get(data.p2.getId()).getKlassenBeurteilungen().get(kb.getId()).getNote());
        assertEquals("3", eva(neu).getKlassenBeurteilungen().get(kb.getId()).getNote());
        // Eva: test 80 % (weight 1) and the column's 3 = 72.5 % (weight 2)
        assertEquals((0.8 + 2 * 0.725) / 3, eva(neu).getErgebnis().getProzent(), 1e-9);

        service.delKlassenBeurteilung(kbNeu);
        AlleBeurteilungenDTO weg = load(idLk, false, Semestrierung.GanzesJahr);
        assertTrue(weg.getKlassenBeurteilungen().isEmpty());
        assertTrue(eva(weg).getKlassenBeurteilungen().isEmpty());
    }

    @Test
    void g5ChangesWeightingsAndRecomputesTheSums() {
        int idLk = data.lk1.getId();
        AlleBeurteilungenDTO a = load(idLk, false, Semestrierung.GanzesJahr);
        KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
        kb.setIdLk(idLk); kb.setName("MA"); kb.setBeurteilungsart(data.ma);
        kb = service.save(kb, a.getSchema());
        BeurteilungDTO b = new BeurteilungDTO();
        b.setIdLk(idLk); b.setIdUser(data.p1.getId()); b.setIdKlassenbeurteilung(kb.getId()); b.setBeurteilungsart(data.ma);
        // Note and percent are set directly instead of through changeBeurt; with the test at 0.8
        // and this 0.2, each of weight 1, p1's result is (0.8 + 0.2) / 2 = 0.5.
        b.setNote("5"); b.setProzent(20.0);
        service.save(b, a.getSchema());
        a = load(idLk, false, Semestrierung.GanzesJahr);
        assertEquals((0.8 + 0.2) / 2, eva(a).getErgebnis().getProzent(), 1e-9);

        KlassenBeurteilungDTO spalte = a.getKlassenBeurteilungen().get(kb.getId());
        spalte.setGewichtung(3);
        // The weight change is applied to the loaded grade book too: with weight 3 the result
        // becomes (0.8 + 0.6) / 4 = 0.35.
        service.changeKlassenbeurteilungsGewicht(spalte, a, true);
        assertEquals((0.8 + 3 * 0.2) / 4, eva(a).getErgebnis().getProzent(), 1e-9);

        TestDTO t = a.getTests().get(data.test).get(0);
        // With the test at weight 5: (5 × 0.8 + 3 × 0.2) / 8 = 4.6 / 8 = 0.575.
        t.setGewicht(5);
        assertTrue(new TestsService(em, utx).changeGewichtungTest(t, a, true));
        assertEquals((5 * 0.8 + 3 * 0.2) / 8, eva(a).getErgebnis().getProzent(), 1e-9);

        // After the teacher's weight is saved, a reload must show it as 2.0, keep the column at
        // weight 3 and leave p1's 0.575 unchanged.
        service.changeLehrerGewicht(idLk, 2, a);
        AlleBeurteilungenDTO neu = load(idLk, false, Semestrierung.GanzesJahr);
        assertEquals(2.0, neu.getKlassenInfoDTO().getUnterrichtendeLehrer().stream().filter(l -> l.getIdLk() == idLk).findFirst().get().getGewichtung());
        assertEquals(3.0, neu.getKlassenBeurteilungen().get(kb.getId()).getGewichtung());
        assertEquals((5 * 0.8 + 3 * 0.2) / 8, eva(neu).getErgebnis().getProzent(), 1e-9);

        // A test DTO with id -1 matches no test, so the weight change must report false.
        TestDTO unbekannt = new TestDTO(-1, 0, 0, 1, 0, "", "", "", "", null, null, null);
        assertFalse(new TestsService(em, utx).changeGewichtungTest(unbekannt, neu, true));
    }

    @Test
    void g7SavesTheSemesterGradeWithNegativeLehrinhalteAndDeskriptoren() {
        int idLk = data.lk1.getId();
        AlleBeurteilungenDTO a = load(idLk, false, Semestrierung.Wintersemester);
        // Loading the online tests for all pupils (null user) also fills the descriptor list and
        // the negative-Lehrinhalt flags. assertFalse needs an entry for li1, since a missing one
        // would unbox null and throw.
        new KompetenzenService(em, utx).loadLettoTests(a, null);
        assertEquals(List.of(data.d1.getId()), a.getDeskriptoren().stream().map(d -> d.getIdDeskriptor()).toList());
        assertFalse(eva(a).getNegativeLehrinhalte().get(data.li1.getId()));

        // Id 0 marks a new note; saveNote returns it with the generated id, which the descriptor
        // flag below refers to.
        NoteDTO n = new NoteDTO(0, idLk, data.p1.getId(), "5", false, Semestrierung.Wintersemester);
        n.getNegativeLehrinhalte().put(data.li1.getId(), true);
        n = service.saveNote(n);
        a.setNote(n);
        assertTrue(new KompetenzenServiceDatabase(em, utx).changeNegativerDeskriptor(n.getId(), data.d1.getId(), true));

        AlleBeurteilungenDTO neu = load(idLk, false, Semestrierung.Wintersemester);
        new KompetenzenService(em, utx).loadLettoTests(neu, data.p1.getId());
        assertEquals("5", eva(neu).getNoteWS().getNote());
        assertTrue(eva(neu).getNegativeLehrinhalte().get(data.li1.getId()));
        assertTrue(eva(neu).getNegativeDeskriptoren().get(data.d1.getId()));

        // a better grade keeps no negative Lehrinhalte
        NoteDTO besser = eva(neu).getNoteWS();
        besser.setNote("3");
        service.saveNote(besser);
        // The note is read through a new EntityManager, so the check sees the row as stored and
        // not the state cached in em.
        EntityManager em2 = TestDatabase.createEntityManager();
        Note gespeichert = em2.find(Note.class, besser.getId());
        assertEquals("3", gespeichert.getNote());
        assertTrue(gespeichert.getNegativerLehrinhalt().isEmpty());
        assertTrue(gespeichert.getNegativeDeskriptoren().isEmpty());
    }

    /**
     * Set by onlineTest so that the AfterEach method can delete the column even when an assertion
     * fails.
     */
    KlassenBeurteilungDTO spalte;

    /** The column goes with its link to the test: the clean-up of a school year (S3) deletes the activities of every year. */
    @AfterEach
    void spalteLoeschen() {
        // Null for tests that never call onlineTest.
        if (spalte != null) service.delKlassenBeurteilung(spalte);
    }

    /** A column of the art SA (parts Theorie, Praxis) and the online test that the bean createtest makes for one of them. */
    Activity onlineTest(boolean teil) throws Exception {
        AlleBeurteilungenDTO a = load(data.lk1.getId(), false, Semestrierung.GanzesJahr);
        KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
        kb.setIdLk(data.lk1.getId()); kb.setName("SA 2"); kb.setDatum(GradeBookData.d("2025-12-05"));
        kb.setBeurteilungsart(a.getSchema().getBeurteilungsartHash().get(data.sa));
        spalte = kb = service.save(kb, a.getSchema());
        CreateTest ct = new CreateTest();
        // inject looks the field up with getDeclaredField, so "em" and "utx" must be declared on
        // the bean's own class and not on a superclass.
        TestDatabase.inject(ct, "em", em);
        TestDatabase.inject(ct, "utx", utx);
        // teil chooses between the column's first part and the whole column as the target of the
        // new test; the Activity is then read back through em by its id.
        return em.find(Activity.class, ct.createTestKB(teil ? kb.getSubKlassenbeurteilungen().get(0).getId() : kb.getId()).getIdActivity());
    }

    @Test
    void g10AnOnlineTestOnAPartOfAColumnHasTheColumnsTeacherClassDateAndArt() throws Exception {
        Activity a = onlineTest(true);
        assertEquals(data.lk1.getId(), a.getIdLk());
        // The dates are compared as milliseconds, so the test date must equal the column's date
        // down to the time of day.
        assertEquals(GradeBookData.d("2025-12-05").getTime(), a.getTest().getTestDatum().getTime());
        assertEquals(data.gSa.getId(), a.getTest().getMode().getId());
    }

    @Test
    void g10TheAttemptsOfAnOnlineTestStayInTheGradeBookAfterTheStart() throws Exception {
        Activity a = onlineTest(false);
        TestVersuch v = new TestVersuch(); v.setTest(a.getTest()); v.setUser(data.p1); v.setUsedForKatalog(true);
        // The attempt is committed before the startup update runs, and refresh then reloads its
        // flag as the update left it.
        utx.begin(); em.persist(v); utx.commit();
        ConfigApplication start = new ConfigApplication();
        TestDatabase.inject(start, "em", em);
        TestDatabase.inject(start, "utx", utx);
        start.updateDatabase();
        em.refresh(v);
        assertTrue(v.isUsedForKatalog());
    }

    @Test
    void g11CreatesTheMissingEmptyAttempts() {
        TestsServiceDatabase tsd = new TestsServiceDatabase(em, utx);
        // The cut-off date lies after both tests. p1 already has an attempt on t1, so t1 misses
        // one attempt (p2's) and t2 misses two. The comparison builds maps from the first two
        // results, so their order does not matter.
        List<SelectEmptyTestsDTO> fehlend = tsd.selectTestsForCreateVersuche(data.lk1.getId(), GradeBookData.d("2026-06-01"), List.of(data.gTest.getId()));
        assertEquals(Map.of(data.t1.getId(), 1L, data.t2.getId(), 2L),
                Map.of(fehlend.get(0).getIdTest(), fehlend.get(0).getAnzMissing(), fehlend.get(1).getIdTest(), fehlend.get(1).getAnzMissing()));
        tsd.insertNotwendigeSchuelerVersuche(Set.of(data.t1.getId(), data.t2.getId()));
        assertTrue(tsd.selectTestsForCreateVersuche(data.lk1.getId(), GradeBookData.d("2026-06-01"), List.of(data.gTest.getId())).isEmpty());
        // A fresh EntityManager reads p2's created attempt; getSingleResult fails if there is none
        // or more than one.
        TestVersuch leer = TestDatabase.createEntityManager()
                .createQuery("select v from TestVersuch v where v.test.id = :t and v.user.id = :u", TestVersuch.class)
                .setParameter("t", data.t1.getId()).setParameter("u", data.p2.getId()).getSingleResult();
        // The empty attempt gets t1's 5 target points and one detail for each of its two
        // questions.
        assertEquals(5.0, leer.getPunkteSoll());
        assertEquals(2, leer.getTestDetails().size());
        assertTrue(leer.isUsedForKatalog());
    }

    @Test
    void g13CompetenceResultsPerPupilAllPupilsAndQuestionDetail() {
        AlleBeurteilungenDTO a = load(data.lk1.getId(), false, Semestrierung.GanzesJahr);
        KompetenzenService ks = new KompetenzenService(em, utx);
        ks.loadLettoTests(a, null);
        var erg = eva(a).getKompetenzAuswertung();
        assertEquals(1, erg.size());
        assertEquals(data.k1.getId(), erg.get(0).getIdKompetenz());
        // Only q1 is linked to k1: the latest answer gives 1.5 of its 2 points. q2's answer counts
        // for no competence, and p2 has no attempt, so his result stays empty.
        assertEquals(1.5, erg.get(0).getIst(), "only the latest answer counts");
        assertEquals(2.0, erg.get(0).getSoll());
        assertEquals(1, eva(a).getLettoTests().size());
        assertTrue(a.getStudentsHash().get(data.p2.getId()).getKompetenzAuswertung().isEmpty());

        // The detail for p1 and k1 in this run's Test art lists only q1, with its detail id and
        // the same 1.5 points.
        List<QuestionKompetenzenInfoDTO> detail = ks.loadQuestionInfoForKompetenz(data.p1.getId(), data.lk1.getId(), data.k1.getId(), null,
                data.test, null, a.getSchema());
        assertEquals(1, detail.size());
        assertEquals("Q1 " + data.n, detail.get(0).getQuestionName());
        assertEquals(data.td1.getId(), detail.get(0).getIdTestDetail());
        assertEquals(1.5, detail.get(0).getIst());
    }

    @Test
    void g13CompetenceSumsTakeTheAnswersOfTheirOwnDetailAndCountAQuestionOncePerCompetence() throws Exception {
        // Tom's attempt at test 1: the first question answered (1 of 2 points), the second not
        TestVersuch v2 = new TestVersuch(); v2.setTest(em.find(daten.database.Test.class, data.t1.getId())); v2.setUser(em.find(User.class, data.p2.getId()));
        v2.setGruppe(v2.getTest().getTestGruppe().get(0)); v2.adaptTo(v2.getGruppe()); v2.setUsedForKatalog(true);
        GradeBookData.answer(v2.getTestDetails().get(0), data.q1.getFirstSubquestion().getName(), GradeBookData.d("2025-11-10 11:00"), 1.0, 2);
        utx.begin(); em.persist(v2); utx.commit();
        KompetenzenRepo repo = new KompetenzenRepo(em, utx);
        // One answer id per detail: td1's later answer (index 1, 1.5 points) and v2's only answer,
        // so each pupil's sum should come from the answer of their own detail.
        List<Integer> antworten = List.of(data.td1.getTestAntworten().get(1).getId(), v2.getTestDetails().get(0).getTestAntworten().get(0).getId());
        Map<Integer, Double> ist = repo.findKomp(antworten, Set.of(data.v1.getId(), v2.getId()), 9, data.lk1.getId(), null).stream()
                .collect(java.util.stream.Collectors.toMap(k -> k.getIdUser(), k -> k.getIst()));
        assertEquals(Map.of(data.p1.getId(), 1.5, data.p2.getId(), 1.0), ist);
        // v2 has two details, and the one for q2 without an answer must be returned as well.
        assertEquals(2, repo.findTestDetails(Set.of(v2.getId())).size(), "the unanswered detail too");

        // k1 in a second Lehrinhalt: the question's points count once when no Lehrinhalt is chosen
        Lehrinhalt li2 = new Lehrinhalt(); li2.getKompetenzen().add(em.find(Kompetenz.class, data.k1.getId()));
        utx.begin(); em.persist(li2); utx.commit();
        AlleBeurteilungenDTO a = load(data.lk1.getId(), false, Semestrierung.GanzesJahr);
        assertEquals(1.5, new KompetenzenService(em, utx).loadQuestionInfoForKompetenz(data.p1.getId(), data.lk1.getId(), data.k1.getId(), null,
                data.test, null, a.getSchema()).get(0).getIst());
    }

    @Test
    void aFailedSaveOrDeleteReportsTheErrorAndLeavesNoTransactionOpen() throws Exception {
        // em2 creates and then removes a global art, while t, loaded through em, keeps a reference
        // to it; saving t must then return null and leave no transaction active on utx.
        EntityManager em2 = TestDatabase.createEntityManager();
        UserTransaction utx2 = TestDatabase.transactionOf(em2);
        BeurteilungsartGlobal art = new BeurteilungsartGlobal();
        utx2.begin(); em2.persist(art); utx2.commit();
        daten.database.Test t = em.find(daten.database.Test.class, data.t1.getId());
        t.setMode(em.find(BeurteilungsartGlobal.class, art.getId()));
        utx2.begin(); em2.remove(art); utx2.commit(); // the art is deleted meanwhile
        assertNull(new TestsRepository(em, utx).saveTest(t));
        assertEquals(Status.STATUS_NO_TRANSACTION, utx.getStatus());

        Beurteilung b = new Beurteilung();
        // The assessment is persisted with a competence link that refers to it. Deleting it alone
        // and deleting all assessments must both report failure and leave no transaction open.
        KompetenzBeurteilung link = new KompetenzBeurteilung(); link.setBeurteilung(b); b.getKompetenzenLink().add(link);
        utx.begin(); em.persist(b); utx.commit();
        BeurteilungsRepository repo = new BeurteilungsRepository(em, utx);
        assertFalse(repo.deleteBeurteilungen(List.of(b.getId())).isOk(), "its competence link refers to it");
        assertFalse(repo.deleteAllBeurteilungen().isOk());
        assertEquals(Status.STATUS_NO_TRANSACTION, utx.getStatus());
        // Removes the assessment again once the failure checks are done.
        utx.begin(); em.remove(em.find(Beurteilung.class, b.getId())); utx.commit();
    }

    @Test
    void t2CountsTheQuestionsOfAnAttemptAndChecksATestDetail() {
        TestsService ts = new TestsService(em, utx);
        // v1's group has two questions. td1 belongs to a test, and id -1 belongs to none.
        assertEquals(2, ts.getAnzahlFragenInTestversuch(data.v1.getId()));
        assertTrue(ts.checkTestDetailInTest(data.td1.getId()));
        assertFalse(ts.checkTestDetailInTest(-1));
    }
}
