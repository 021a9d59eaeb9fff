package daten.database;

import javax.persistence.ElementCollection;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A question of a pupil's test attempt with the pupil's answers to it. */
@Entity
@NamedQuery(name = "TestDetail.find", query = "SELECT t FROM TestDetail t WHERE t.id = :id")
@Getter
@Setter
public class TestDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private TestVersuch testVersuch;

    @ManyToOne
    private TestFrage frage;

    @OneToMany(mappedBy = "testDetail", orphanRemoval = true, cascade = {CascadeType.ALL})
    private List<TestAntwort> testAntworten = new ArrayList<>();

    /** Points of the question in the test, 0 without a question. */
    public double getPoints() {
        return frage == null ? 0 : frage.getPoints();
    }

    /** Paths of the files the pupil handed in for this question. */
    @ElementCollection
    private List<String> files = new ArrayList<>();

    /** The answer with the latest timestamp, null when there is none. */
    public TestAntwort getLastAnswer() {
        TestAntwort last = null;
        for (TestAntwort a : testAntworten)
            if (last == null || (a.getTimestamp() != null && (last.getTimestamp() == null || a.getTimestamp().after(last.getTimestamp()))))
                last = a;
        return last;
    }
}
