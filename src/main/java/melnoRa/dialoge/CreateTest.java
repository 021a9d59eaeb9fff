package melnoRa.dialoge;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import at.letto.beurteilung.dto.ActivityBeurteilungDTO;
import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Test;
import daten.database.TestGruppe;
import letto.moodle;

/** Creates the online test (an activity with its test) of an assessment, and opens it. */
@Named("createtest")
@SessionScoped
public class CreateTest implements Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    @Inject
    private moodle m;

    /** The test is made for an assessment of the grade book. */
    private boolean beurteilungsMode;

    public void setBeurteilungsMode(boolean beurteilungsMode) {
        this.beurteilungsMode = beurteilungsMode;
    }

    /** Creates a hidden online test for the individual assessment with this id and links it. */
    public ActivityBeurteilungDTO createTestBeurt(int idBeurteilung) {
        try {
            utx.begin();
            Beurteilung b = em.find(Beurteilung.class, idBeurteilung);
            Activity a = neuerTest(b.getLehrerKlasse(), b.getBezeichnerBeurteilungsart() + " " + b.getUser().getFullName(),
                    b.getDatum(), b.getBeurteilungsartGlobal());
            b.setActivity(a);
            utx.commit();
            return dto(a);
        } catch (Exception e) {
            throw fehler(e);
        }
    }

    /** Creates a hidden online test for the class-wide assessment with this id and links it. */
    public ActivityBeurteilungDTO createTestKB(int idKlassenbeurteilung) {
        try {
            utx.begin();
            KlassenBeurteilung kb = em.find(KlassenBeurteilung.class, idKlassenbeurteilung);
            // a part has its teacher-class, date and art in its column
            KlassenBeurteilung spalte = kb.getParent() == null ? kb : kb.getParent();
            Activity a = neuerTest(spalte.getLehrerKlasse(), kb.getName(), spalte.getDatum(), spalte.getBeurteilungsartGlobal());
            kb.setActivity(a);
            utx.commit();
            return dto(a);
        } catch (Exception e) {
            throw fehler(e);
        }
    }

    /** Opens the test of this activity for changing it. */
    public void changeActivityById(int idActivity, boolean select) {
        m.selectActivityById(idActivity, select);
    }

    private Activity neuerTest(LehrerKlasse lk, String name, Date datum, BeurteilungsartGlobal mode) {
        Test t = new Test();
        t.setTestDatum(datum);
        t.setMode(mode);
        // the school's art of this kind: the grade book shows tests by it
        t.setBeurteilungsart(em.createQuery("select ba from Beurteilungsart ba where ba.beurteilungsart = :g and ba.schule = :s", Beurteilungsart.class)
                .setParameter("g", mode).setParameter("s", lk.getKlasse().getAbteilung().getSchule()).getResultStream().findFirst().orElse(null));
        TestGruppe g = new TestGruppe();
        g.setTest(t);
        t.getTestGruppe().add(g);
        // every test has its Gruppierung, else the start (updateDatabase) gives it one and drops its attempts from the grade book
        t.neueGruppierung();
        em.persist(t);
        Activity a = new Activity();
        a.setName(name);
        a.setIdLk(lk.getId());
        a.setLehrerKlasse(lk);
        a.setVisible(false);
        a.setTest(t);
        a.definePath();
        em.persist(a);
        t.setActivity(a);
        return a;
    }

    private static ActivityBeurteilungDTO dto(Activity a) {
        ActivityBeurteilungDTO d = new ActivityBeurteilungDTO();
        d.setIdActivity(a.getId());
        d.setVisible(a.isVisible());
        d.setActivityName(a.getName());
        return d;
    }

    private IllegalStateException fehler(Exception e) {
        try {
            utx.rollback();
        } catch (Exception ignore) {
        }
        return new IllegalStateException("Der Online-Test kann nicht angelegt werden: " + e.getMessage(), e);
    }
}
