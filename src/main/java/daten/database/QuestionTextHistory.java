/*
 * Records one text version of a question, which it refers to by its plain id value rather than by
 * an entity relation. The JPA pre-persist callback stamps the time of the save.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One stored version of the text of a question; the timestamp is set when it is saved. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class QuestionTextHistory implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    private long idQuestion;

    @Lob
    private String text;

    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    public QuestionTextHistory(long idQuestion, String text) {
        this.idQuestion = idQuestion;
        this.text = text;
    }

    @PrePersist
    void setTimestampOnSave() {
        // Only an empty timestamp is filled, so a value set before persisting is kept.
        if (timestamp == null) timestamp = new Date();
    }
}
