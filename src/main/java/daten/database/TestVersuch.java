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

import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import lombok.Getter;
import lombok.Setter;

/** A pupil's attempt at a test, in one group of the test. */
@Entity
@Getter
@Setter
public class TestVersuch implements Serializable, TexPrintable {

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

    /** Name of the attempt: the test's activity and the pupil, e.g. "Test 1-maier". */
    public String getName() {
        String t = test != null && test.getActivity() != null ? test.getActivity().getName() : "Test";
        return t + "-" + (user != null ? user.getName() : "");
    }

    /**
     * The printout of the attempt: the pupil and every question of the attempt with its points;
     * in the modes with answers each question shows the pupil's last answer.
     */
    @Override
    public String toTEX(TexPrintContext context) {
        StringBuilder sb = new StringBuilder();
        sb.append("\\section*{").append(Tex.stringToTex(getName(), false)).append("}\n");
        if (user != null) sb.append(Tex.stringToTex(user.getFullName(), false)).append("\n\n");
        int nr = 1;
        for (TestDetail d : testDetails) {
            Question q = d.getFrage() == null ? null : d.getFrage().getQuestion();
            if (q == null) continue;
            if (context.getMode().isLine() && nr > 1) sb.append("\\hrule\n");
            if (context.getMode().isNewPage() && nr > 1) sb.append("\\newpage\n");
            sb.append("\\subsection*{").append(nr++).append(". ").append(Tex.stringToTex(q.getName(), false))
                    .append(" (").append(d.getPoints()).append(" P)}\n");
            TestAntwort a = d.getLastAnswer();
            if (context.getMode().getPrintmode().antwort() && a != null) q.setAnswers(a);
            sb.append(q.toTEX(context)).append("\n");
        }
        return sb.toString();
    }
}
