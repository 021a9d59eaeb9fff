/*
 * Sets up a question whose first part is answered through a plugin named T1 of type
 * TemplateInputAndConf, loads it, reads the names the plugin gives for its input and config pages
 * and handlers, and then scores an entry that is identical to the part's stored answer text,
 * expecting no points anyway.
 */
package plugins.template;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Score;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.moodle.ScoreInfo;
import org.junit.jupiter.api.Test;

/** Job P3: the template plugin names its JSF fragments and scores every answer as wrong. */
class TemplateInputAndConfTest {

    @Test
    void p3TemplateHasInputAndConfigDialogAndScoresEveryAnswerWrong() {
        Question q = new Question(QuestionType.MoodleCalculated);
        q.setName("Template " + System.nanoTime());
        // The plugin text gives name T1, type and a quoted config, and getTempConfig below returns
        // that config string unchanged.
        q.setPlugins("[PI T1 TemplateInputAndConf \"a=1\"]");
        SubQuestion sq = q.getFirstSubquestion();
        sq.setMode(SQMODE.PLUGIN);
        sq.setPluginParams("T1");
        sq.getAnswers().get(0).setText("42");
        assertEquals("", q.loadQuestion(0, null, null, null));

        TemplateInputAndConf t = (TemplateInputAndConf) q.getPlugin("T1");
        assertEquals("a=1", t.getTempConfig());
        assertEquals("inputTemplate", t.getHandlerNameInput());
        assertEquals("template/input.xhtml", t.getJsfRessourceInput());
        assertEquals("confTemplate", t.getHandlerNameConfigDialog());
        assertEquals("template/confDial.xhtml", t.getJsfRessourceConfigDialog());

        // The answer is wired by hand: the 2 points sit on the TestFrage, are reached from the
        // TestAntwort through its TestDetail, and come back as sollpunkte.
        TestFrage f = new TestFrage();
        f.setPoints(2);
        TestDetail td = new TestDetail();
        td.setFrage(f);
        TestAntwort ta = new TestAntwort();
        ta.setTestDetail(td);
        // After the inp: prefix the entry is 42, the same as the answer text, so the FALSCH below
        // cannot come from a mismatch.
        ta.setEingabe("inp:42");
        ScoreInfo info = q.score(ta);
        assertEquals(Score.FALSCH, info.status);
        assertEquals(0.0, info.punkte);
        assertEquals(2.0, info.sollpunkte, 1e-9);
        // subInfo is keyed by the part, and the pupil's result holds the entry without its inp:
        // prefix.
        assertEquals("42", info.subInfo.get(sq).getSchuelerErgebnis().toStringUnquoted());
    }
}
