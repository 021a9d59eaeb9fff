package melnoRa.neu;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import daten.database.Category;
import daten.database.Question;

/** The category tree of the question editor and its selection. */
@Named
@SessionScoped
public class TreeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Category selCat;
    private Question selQuestion;

    /** Marks the question in its category as the selection of the tree. */
    public void selectNodeQuestion(Category c, Question q) {
        selCat = c;
        selQuestion = q;
    }
}
