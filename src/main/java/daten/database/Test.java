package daten.database;

import javax.persistence.EntityManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/** A test of an activity: date, mode (kind of test), type of assessment and its groups of questions. */
@Entity
@Getter
@Setter
public class Test implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @OneToOne(mappedBy = "test")
    private Activity activity;

    @Temporal(TemporalType.TIMESTAMP)
    private Date testDatum;

    @ManyToOne
    private BeurteilungsartGlobal mode;

    @ManyToOne
    private Beurteilungsart beurteilungsart;

    @OneToMany(mappedBy = "test", orphanRemoval = true, cascade = {CascadeType.ALL})
    @OrderColumn
    private List<TestGruppe> testGruppe = new ArrayList<>();

    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Gruppierung gruppierung;

    /** Gives the test a new Gruppierung of its own, with both sides of the relation set. */
    public void neueGruppierung() {
        gruppierung = new Gruppierung();
        gruppierung.getTests().add(this);
    }

    /** Sets the flag usedForKatalog of all attempts at this test (within the caller's transaction). */
    public void markTestVersuche(EntityManager em, boolean b) {
        em.createQuery("UPDATE TestVersuch v SET v.usedForKatalog = :b WHERE v.test.id = :id")
                .setParameter("b", b).setParameter("id", id).executeUpdate();
    }

    private double gewichtung = 1.0;

    private double punkte = 0;

    /** Minutes the attempt stays open. */
    private int dauer = 0;

    private boolean fragenMischen = false;

    @OneToMany(mappedBy = "test")
    private List<TestVersuch> testVersuche = new ArrayList<>();

    public static Test find(int id, EntityManager em) {
        return em.find(Test.class, id);
    }
}
