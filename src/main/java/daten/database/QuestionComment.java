package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;

/** A comment on a question (e.g. a work-in-progress note) with an icon. */
@Entity
@Getter
@Setter
public class QuestionComment implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Icon shown with the comment; exported and imported by its name. */
    public enum IconType { PROCESSING }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id = 0;

    @OneToOne
    private Question question;

    @Lob
    private String message = "";

    @Enumerated(EnumType.STRING)
    private IconType icon = IconType.PROCESSING;

    public QuestionComment() {
    }

    public QuestionComment(long id, Question question, String message, IconType icon) {
        this.id = id;
        this.question = question;
        this.message = message;
        this.icon = icon;
    }

    /** An unsaved copy for another question. */
    public QuestionComment clone(Question newOwner) {
        return new QuestionComment(0, newOwner, message, icon);
    }
}
