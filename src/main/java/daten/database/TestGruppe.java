package daten.database;

import java.util.HashSet;
import java.util.Set;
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
import javax.persistence.OrderColumn;

import lombok.Getter;
import lombok.Setter;

/** A group of a test with its questions. */
@Entity
@Getter
@Setter
public class TestGruppe implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private Test test;

    @OneToMany(mappedBy = "testGruppe", orphanRemoval = true, cascade = {CascadeType.ALL})
    @OrderColumn
    private List<TestFrage> testFragen = new ArrayList<>();

    /**
     * The points an attempt of this group can reach: each question in no question group, and for
     * each question group its anzahl times the points of its first question.
     */
    public double calcTestSum() {
        double sum = 0;
        Set<FragenGruppe> gezaehlt = new HashSet<>();
        for (TestFrage f : testFragen) {
            FragenGruppe fg = f.getGruppeVonFragen();
            if (fg == null) sum += f.getPoints();
            else if (gezaehlt.add(fg)) sum += (fg.getAnzahl() == null ? 1 : fg.getAnzahl()) * f.getPoints();
        }
        return sum;
    }
}
