package letto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import at.letto.tools.threads.TimerCall;
import daten.database.Activity;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;

/** The test a user works on or views in the session. */
@Named
@SessionScoped
public class TestHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    private Test test;

    public void clearTest() {
        test = null;
    }

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    /** The activity whose test is opened. */
    private Activity a;
    /** The attempt now opened (viewed or printed). */
    private TestVersuch testVersuch;
    /** The question of the attempt now shown. */
    private TestDetail detail;
    /** How an attempt is shown: 1 the answers only, 2 with the results. */
    private int showMode = 1;

    /** Opens the test of the activity (none for null). */
    public void setA(Activity a) {
        this.a = a;
        test = a == null ? null : a.getTest();
    }

    public Activity getA() {
        return a;
    }

    public Test getTest() {
        return test;
    }

    public void clearTestVersuch() {
        testVersuch = null;
        detail = null;
    }

    public TestVersuch getTestVersuch() {
        return testVersuch;
    }

    public void setTestVersuch(TestVersuch testVersuch) {
        this.testVersuch = testVersuch;
    }

    public TestDetail getDetail() {
        return detail;
    }

    /** Opens this question of an attempt, with its attempt and test. */
    public void setDetail(TestDetail detail) {
        this.detail = detail;
        testVersuch = detail.getTestVersuch();
        test = testVersuch.getTest();
        a = test.getActivity();
    }

    public int getShowMode() {
        return showMode;
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    /**
     * Starts a new attempt of the user at the current test in one of its groups, drawn at random,
     * with the questions of that group; stored only when save is set. Without a test or a group
     * there is no attempt (null).
     */
    public TestVersuch startTestUser(User u, boolean save) {
        if (test == null || test.getTestGruppe().isEmpty()) return null;
        List<TestGruppe> gruppen = test.getTestGruppe();
        TestVersuch v = new TestVersuch();
        v.setTest(test);
        v.setUser(u);
        v.setGruppe(gruppen.get(new Random().nextInt(gruppen.size())));
        v.setStartdatum(new Date());
        v.adaptTo(v.getGruppe());
        v.defineReihenfolge(test.isFragenMischen());
        if (save) {
            try {
                utx.begin();
                em.persist(v);
                utx.commit();
            } catch (Exception e) {
                throw new IllegalStateException("Der Testversuch kann nicht gespeichert werden: " + e.getMessage(), e);
            }
        }
        return v;
    }

    /** Runs the method of the object on a worker thread and waits at most timeout milliseconds for it. */
    public static TimerCall.CallResult execWithTimer(Object o, long timeout, String method, Object... args) {
        return TimerCall.exec(o, timeout, method, args);
    }
}
