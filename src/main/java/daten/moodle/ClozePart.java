package daten.moodle;

import java.io.Serializable;

import daten.database.SubQuestion;
import lombok.Getter;

/**
 * One part of a displayed cloze question: the HTML text before a gap and the subquestion of the
 * gap (null for the text after the last gap or for an error note).
 */
@Getter
public class ClozePart implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String html;
    private final SubQuestion sq;

    public ClozePart(String html, SubQuestion sq) {
        this.html = html;
        this.sq = sq;
    }
}
