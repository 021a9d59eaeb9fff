/*
 * Builds a question whose first part is answered through a clock plugin that has an empty config,
 * with the expected value written as a formula with a tolerance. It checks the page and handler
 * names the plugin gives, then scores several entries in turn against the same part. Each scoring
 * call rewrites the part's score text, so each getScoreText check reads the entry that was scored
 * just before it.
 */
package plugins.uhr;

import static daten.database.QuestionJobsTest.antwort;
import static org.junit.jupiter.api.Assertions.*;

import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Score;
import daten.database.Answer;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.moodle.ScoreInfo;
import org.junit.jupiter.api.Test;

/** Job P3: a question answered with the clock plugin is scored by the question's own answer check. */
class UhrTest {


    @Test
    void p3ClockAnswerIsScoredWithTheStandardCheck() {
        Question q = new Question(QuestionType.MoodleCalculated);
        q.setName("Uhr " + System.nanoTime());
        q.setPlugins("[PI Uhr1 Uhr \"\"]");
        q.getQuestionText().setText("<p>Wie spät ist es eine halbe Stunde nach 14 Uhr?</p>");
        SubQuestion sq = q.getFirstSubquestion();
        sq.setMode(SQMODE.PLUGIN);
        sq.setPluginParams("Uhr1");
        Answer a = sq.getAnswers().get(0);
        // 14+1/2 evaluates to 14.5. A 1% tolerance is 0.145, so 14.5 lies inside it and 15 lies
        // outside.
        a.setText("14+1/2");
        a.setTolerance("1%");
        assertEquals("", q.loadQuestion(0, null, null, null));

        Uhr uhr = (Uhr) q.getPlugin("Uhr1");
        assertEquals("uhr/uhr.xhtml", uhr.getJsfRessourceInput());
        assertEquals("uhr/uhrAnzeige.xhtml", uhr.getJsfRessourceResult());
        assertEquals("uhr", uhr.getHandlerNameInput());
        assertEquals("", uhr.getJsfRessourceConfigDialog(), "no config dialog");

        // The second argument, 3, is what a right entry earns, as the assertion on punkte expects.
        ScoreInfo ok = q.score(antwort("inp:14.5", 3));
        assertEquals(Score.OK, ok.status);
        assertEquals(3.0, ok.punkte, 1e-9);
        assertEquals("Wert:14.5", sq.getScoreText());

        ScoreInfo falsch = q.score(antwort("inp:15", 3));
        assertEquals(Score.FALSCH, falsch.status);
        assertEquals(0.0, falsch.punkte);
        // an entry the parser cannot read is wrong, not undecided
        ScoreInfo unlesbar = q.score(antwort("inp:halb drei)", 3));
        // For the unreadable entry only the part's status is asserted, read through subInfo. The
        // raw text still appears after Wert: in the score text.
        assertEquals(Score.FALSCH, unlesbar.subInfo.get(sq).status);
        assertEquals("Wert:halb drei)", sq.getScoreText());
        // markup in the answer is shown as text in the feedback
        q.score(antwort("inp:<b>15</b>", 3));
        // The entry is HTML-escaped in the score text, so < and > become &lt; and &gt;.
        assertEquals("Wert:&lt;b&gt;15&lt;/b&gt;", sq.getScoreText());
    }
}
