package melnoRa;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import daten.database.Question;

/** The question editor of the session. */
@Named("moodleweb")
@SessionScoped
public class LettoWeb implements Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;

    private Question q;

    /** Opens the question with this id in the editor. */
    public void showQuestion(long id) {
        q = Question.findId(id, em);
    }

    /** The question is shown with its feedback. */
    private boolean feedback;

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }
}
