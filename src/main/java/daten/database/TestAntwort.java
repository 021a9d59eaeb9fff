package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * A pupil's answer to a question of a test attempt: the input ("inp:" and the parts of the
 * subquestions separated by "<c>"), the time, the points and the scoring per subquestion.
 */
@Entity
@Getter
@Setter
public class TestAntwort implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private TestDetail testDetail;

    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    private Double points = 0.0;

    @Lob
    private String eingabe = "";

    @OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = {CascadeType.ALL})
    private List<TestAnswerSubQuestion> antwortenSubquestions = new ArrayList<>();

    /** The scoring of the subquestion (linked directly or by its name), null if there is none. */
    public TestAnswerSubQuestion getAntwortenSubquestionsForSq(SubQuestion sq) {
        if (sq == null) return null;
        for (TestAnswerSubQuestion t : antwortenSubquestions)
            if (t.getSubQuestion() == sq) return t;
        for (TestAnswerSubQuestion t : antwortenSubquestions)
            if (t.getSubQuest() != null && t.getSubQuest().equals(sq.getName())) return t;
        return null;
    }
}
