package daten.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Date;
import javax.persistence.TemporalType;
import javax.persistence.Temporal;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A pupil's attempt at a test, in one group of the test. */
@Entity
@Getter
@Setter
public class TestVersuch implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private Test test;

    @ManyToOne
    private User user;

    @ManyToOne
    private TestGruppe gruppe;

    @OneToMany(mappedBy = "testVersuch", orphanRemoval = true, cascade = {CascadeType.ALL})
    private List<TestDetail> testDetails = new ArrayList<>();

    private boolean finished = false;

    private double punkteIst = 0;

    private double punkteSoll = 0;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startdatum;

    /** The attempt counts for the question catalogue. */
    private boolean usedForKatalog = false;

    /** Seconds the attempt stays open. */
    private int openTestTime = 0;

    /**
     * Builds the details of this attempt for the questions of group g: every question that is in
     * no question group, and from each question group as many of its questions, drawn at random,
     * as its anzahl says.
     */
    public void adaptTo(TestGruppe g) {
        testDetails.clear();
        Map<FragenGruppe, List<TestFrage>> gruppen = new LinkedHashMap<>();
        for (TestFrage f : g.getTestFragen()) {
            if (f.getGruppeVonFragen() == null) addDetail(f);
            else gruppen.computeIfAbsent(f.getGruppeVonFragen(), x -> new ArrayList<>()).add(f);
        }
        gruppen.forEach((fg, fragen) -> {
            Collections.shuffle(fragen);
            int anz = fg.getAnzahl() == null ? 1 : fg.getAnzahl();
            fragen.stream().limit(anz).forEach(this::addDetail);
        });
    }

    private void addDetail(TestFrage f) {
        TestDetail d = new TestDetail();
        d.setTestVersuch(this);
        d.setFrage(f);
        testDetails.add(d);
    }

    /** Puts the details in random order when shuffle is set, else leaves them in the test's order. */
    public void defineReihenfolge(boolean shuffle) {
        if (shuffle) Collections.shuffle(testDetails);
    }
}
