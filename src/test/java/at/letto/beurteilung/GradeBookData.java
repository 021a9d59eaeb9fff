/*
 * Builds one fresh set of linked grade-book rows in the test database for each instance, all
 * persisted in a single resource-local transaction on its own EntityManager, which is closed at
 * the end. The public fields keep the created entities so tests can read their ids and compare
 * results. Helpers persist an entity and return it, so creation and field setup fit on one line.
 * Order matters: the school, year, class, users and teacher links come first, then the arts,
 * competences and questions, and last the tests and the attempt that refer to them.
 */
package at.letto.beurteilung;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import at.letto.TestDatabase;
import at.letto.dto.enums.Level;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.Semestrierung;
import daten.database.*;

/**
 * A school with one class in the school year 2025/26 (summer from 2026-02-01), the subject taught
 * by two teachers (lk1 Huber, lk2 Berger), two pupils (p1 Maier, p2 Adler), the arts Test, SA (with
 * the parts "Theorie (2),!Praxis") and MA of the school's scheme, a winter test t1 (questions of 2
 * and 3 points, the first linked to competence k1 of Lehrinhalt li1 / descriptor d1) with p1's
 * attempt (4 of 5 points, an older and a latest answer on the first question) and a summer test t2.
 * Names carry a run number so runs on the same database do not meet.
 */
public class GradeBookData {
    /**
     * One nanoTime value per instance is the suffix for art, subject, class and question names, so
     * the tests can query by these names without meeting rows from earlier runs.
     */
    public final long n = System.nanoTime();
    public final String test = "Test" + n, sa = "SA" + n, ma = "MA" + n;
    public Schule schule; public Schuljahr sj; public Gegenstand g; public Klasse k;
    public User lehrer1, lehrer2, p1, p2; public LehrerKlasse lk1, lk2;
    public BeurteilungsartGlobal gTest, gSa, gMa;
    public Test t1, t2; public Activity act1, act2; public TestVersuch v1; public TestDetail td1;
    public Question q1; public Kompetenz k1; public Lehrinhalt li1; public Deskriptor d1;

    /**
     * A ten-character date-only string gets 12:00 appended, so it parses at noon in the default
     * time zone; a parse error is rethrown unchecked so callers need no throws clause.
     */
    static Date d(String s) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s.length() == 10 ? s + " 12:00" : s); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Setters run after persist, but the entities are still managed, so the changes are written at
     * commit; after close every field holds a detached entity with its generated id.
     */
    public GradeBookData() throws Exception {
        EntityManager em = TestDatabase.createEntityManager();
        UserTransaction utx = TestDatabase.transactionOf(em);
        utx.begin();
        schule = p(em, new Schule()); schule.setName("Schule " + n);
        GlobalConfig lizenz = p(em, new GlobalConfig()); lizenz.setName("lizenz"); lizenz.setText("L-" + n); lizenz.setSchule(schule);
        Abteilung a = p(em, new Abteilung()); a.setSchule(schule);
        sj = p(em, new Schuljahr()); sj.setName("2025/26"); sj.setVon(d("2025-09-01")); sj.setBis(d("2026-07-01")); sj.setSemester(d("2026-02-01"));
        g = p(em, new Gegenstand()); g.setName("Mathe" + n);
        k = p(em, new Klasse()); k.setName("1A" + n); k.setAbteilung(a); k.setSchuljahr(sj); k.setSemester(Semestrierung.Wintersemester);
        k.setSchulstufe(9); k.setLehrplan("HTL");
        lehrer1 = user(em, "Anna", "Huber"); lehrer2 = user(em, "Max", "Berger"); p1 = user(em, "Eva", "Maier"); p2 = user(em, "Tom", "Adler");
        for (User u : new User[]{lehrer1, lehrer2, p1, p2}) u.setSchule(schule);
        // Both teacher links share class k and subject g; only lk1 owns the tests' activities, and
        // lk2 is used for the view of all teachers.
        lk1 = p(em, new LehrerKlasse(lehrer1, k, g)); lk2 = p(em, new LehrerKlasse(lehrer2, k, g));
        for (User u : new User[]{p1, p2}) { SchuelerKlasse sk = p(em, new SchuelerKlasse()); sk.setKlasse(k); sk.setUser(u); }
        // Only the Test art allows attempts to be created, and g11 passes the id of this art when
        // it looks for missing attempts.
        gTest = glob(em, test); gTest.setTestversuchAnlegen(true); gSa = glob(em, sa); gMa = glob(em, ma);
        Beurteilungsart baTest = art(em, gTest, "", "");
        // The part string is what g4 expects to become two part columns named Theorie and Praxis.
        art(em, gSa, "Theorie (2),!Praxis", "1:90;2:80;3:65;4:50;5:0");
        art(em, gMa, "", "");

        k1 = p(em, new Kompetenz()); k1.setKompetenz("Rechnen " + n);
        d1 = p(em, new Deskriptor()); d1.setDeskriptor("kann rechnen"); d1.setJahrgang(9); d1.setSemester(1); d1.setGegenstand(g);
        li1 = p(em, new Lehrinhalt()); li1.setLehrinhalt("Zahlen"); li1.setJahrgang(9); li1.setSemester(1); li1.setLehrplan("HTL"); li1.setGegenstand(g);
        // Both sides of the link between competence and Lehrinhalt are set by hand, because JPA
        // does not update the inverse side of an in-memory relation.
        li1.getKompetenzen().add(k1); li1.getDeskriptoren().add(d1); k1.getLehrinhalte().add(li1);

        q1 = new Question(QuestionType.MoodleShortAnswer); q1.setName("Q1 " + n);
        SubQuestion sq = q1.getFirstSubquestion();
        // The competence link is added before q1 is persisted, so it is already in place when the
        // question is written.
        sq.getKompetenzenLink().add(new KompetenzSubquestion(sq, k1, Level.Grundlagen));
        em.persist(q1);
        Question q2 = new Question(QuestionType.MoodleShortAnswer); q2.setName("Q2 " + n); em.persist(q2);

        // t1 holds q1 at 2 points and q2 at 3, so its target is 5 points, as g1 asserts. t2 holds
        // only q2, and its null second question makes the test helper skip it.
        t1 = test(em, "Test 1", d("2025-11-10"), baTest, q1, 2, q2, 3); act1 = t1.getActivity();
        t2 = test(em, "Test 2", d("2026-03-10"), baTest, q2, 4, null, 0); act2 = t2.getActivity();
        // The following lines read details 0 and 1 of the attempt right after adaptTo, one per
        // question of the group in order.
        v1 = new TestVersuch(); v1.setTest(t1); v1.setUser(p1); v1.setGruppe(t1.getTestGruppe().get(0)); v1.adaptTo(v1.getGruppe());
        // 4 of 5 points gives the 80 % that g1 expects as grade 2.
        v1.setPunkteIst(4); v1.setPunkteSoll(5); v1.setFinished(true); v1.setUsedForKatalog(true); v1.setStartdatum(d("2025-11-10 10:00"));
        td1 = v1.getTestDetails().get(0);
        // Two answers on q1's detail, 0.5 and later 1.5 of 2. The latest ones (1.5 here, 2.5 on
        // q2) add up to the 4 points set above.
        answer(td1, sq.getName(), d("2025-11-10 10:05"), 0.5, 2);
        answer(td1, sq.getName(), d("2025-11-10 10:20"), 1.5, 2);
        answer(v1.getTestDetails().get(1), "x", d("2025-11-10 10:25"), 2.5, 3);
        // The attempt is persisted last, after its details and answers are attached.
        em.persist(v1);
        utx.commit();
        em.close();
    }

    /**
     * Returns the same instance it persisted, so the caller can assign and configure it in one
     * expression.
     */
    static <T> T p(EntityManager em, T e) { em.persist(e); return e; }

    static User user(EntityManager em, String vor, String nach) {
        // The login name is the lowercased surname plus a fresh nanoTime, so two users with the
        // same surname still get different names.
        User u = p(em, new User()); u.setVorname(vor); u.setNachname(nach); u.setName(nach.toLowerCase() + System.nanoTime()); return u;
    }

    static BeurteilungsartGlobal glob(EntityManager em, String name) {
        BeurteilungsartGlobal b = p(em, new BeurteilungsartGlobal()); b.setName(name); return b;
    }

    /**
     * Not static because it reads the field schule, so it must only be called after the school
     * exists.
     */
    Beurteilungsart art(EntityManager em, BeurteilungsartGlobal glob, String sub, String skala) {
        Beurteilungsart b = p(em, new Beurteilungsart()); b.setBeurteilungsart(glob); b.setSchule(schule); b.setSubBeurteilungen(sub); b.setBewertungen(skala);
        return b;
    }

    /**
     * The test's mode is the global art behind ba. The group and its questions are attached before
     * the test is persisted. The activity is bound to lk1's id and linked back to the test
     * afterwards, which is still written at commit because both entities are managed.
     */
    Test test(EntityManager em, String name, Date datum, Beurteilungsart ba, Question qa, double pa, Question qb, double pb) {
        Test t = new Test(); t.setTestDatum(datum); t.setMode(ba.getBeurteilungsart()); t.setBeurteilungsart(ba);
        TestGruppe gr = new TestGruppe(); gr.setTest(t); t.getTestGruppe().add(gr);
        frage(gr, qa, pa); if (qb != null) frage(gr, qb, pb);
        em.persist(t);
        Activity a = p(em, new Activity()); a.setName(name); a.setPath("Mathe/" + name); a.setIdLk(lk1.getId()); a.setTest(t); a.setVisible(true);
        t.setActivity(a);
        return t;
    }

    /**
     * Only adds the question to the group's list; it is persisted together with its test.
     */
    static void frage(TestGruppe gr, Question q, double punkte) {
        TestFrage f = new TestFrage(); f.setTestGruppe(gr); f.setQuestion(q); f.setPoints(punkte); gr.getTestFragen().add(f);
    }

    /**
     * The points go into both the answer and its single subquestion answer. Nothing is persisted
     * here, so the detail's attempt must be persisted afterwards, as the constructor and g13 do.
     */
    static void answer(TestDetail td, String subQuest, Date zeit, double ist, double soll) {
        TestAntwort a = new TestAntwort(); a.setTestDetail(td); a.setTimestamp(zeit); a.setPoints(ist);
        TestAnswerSubQuestion s = new TestAnswerSubQuestion(); s.setParent(a); s.setSubQuest(subQuest); s.setIst(ist); s.setSoll(soll);
        a.getAntwortenSubquestions().add(s);
        td.getTestAntworten().add(a);
    }
}
