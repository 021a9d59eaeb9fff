package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import lombok.Getter;
import lombok.Setter;

/** A question in a group of a test, with its points, optionally drawn from a question group. */
@Entity
@NamedQueries({
        @NamedQuery(name = "TestFrage.findQuestion", query = "SELECT t FROM TestFrage t WHERE t.question.id = :idQuestion")
})
@Getter
@Setter
public class TestFrage implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private TestGruppe testGruppe;

    @ManyToOne
    private Question question;

    @ManyToOne
    private FragenGruppe gruppeVonFragen;

    private double points = 1;

    /** Number of the question group in the old layout (before FragenGruppe objects). */
    private Integer fragenGruppe;

    public Integer getFragenGruppeOld() {
        return fragenGruppe;
    }

    @Override
    public String toString() {
        return question == null ? "" : question.getName();
    }
}
