package daten.database;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Score;
import daten.moodle.ScoreInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The question jobs Q3, Q5, Q6 and Q7 through Question's own methods (no database). */
public class QuestionJobsTest {

    /** A calculated question R = U/I with the datasets U (1..10 V) and I (0.5 mA..1 A). */
    public static Question ohm() {
        Question q = new Question(QuestionType.MoodleCalculated);
        q.setName("Ohm " + System.nanoTime());
        q.getQuestionText().setText("<p>Berechne R aus U={U} und I={I}.</p>");
        // as the editor does with a new question, before datasets are added
        q.loadQuestionForce(0, null);
        q.addNewDataset("U", "1-10", "V");
        q.addNewDataset("I", "0.5m-1", "A");
        Answer a = q.getFirstSubquestion().getAnswers().get(0);
        a.setText("U/I");
        a.setEinheit("Ohm");
        a.setTolerance("1%");
        return q;
    }

    /** A pupil's answer to a test question worth the given points, as Question.score gets it. */
    public static TestAntwort antwort(String eingabe, double punkte) {
        TestFrage f = new TestFrage();
        f.setPoints(punkte);
        TestDetail td = new TestDetail();
        td.setFrage(f);
        TestAntwort ta = new TestAntwort();
        ta.setTestDetail(td);
        ta.setEingabe(eingabe);
        return ta;
    }

    static double wert(Question q, String var) {
        return q.getVars().get(var).toDouble();
    }

    @Test
    void q3ChangeTypeEditClozePartsAndDatasets() {
        Question q = ohm();
        q.setPunkte(2);
        q.setQuestionType(QuestionType.MoodleClozeCalc);
        assertTrue(q.getQuestionText().getText().endsWith("[Q0]"));
        assertEquals("Q0", q.getSubQuestions().get(0).getName());
        assertEquals(2.0, q.getSubQuestions().get(0).getGrade());

        // the teacher adds a second part and edits the text with the parts written in
        String tag = q.insSubQuestion(-1, SQMODE.CALCULATED, null, null, "1%", "100");
        assertEquals("[Q1] ", tag);
        q.getQuestionText().setText(q.getQuestionText().getText() + " P=" + tag);
        q.getSubQuestions().get(1).getAnswers().get(0).setText("U*I");
        q.getSubQuestions().get(1).getAnswers().get(0).setEinheit("W");
        String editor = q.getTextWithAnswers();
        assertTrue(editor.contains("[Q0:CALCULATED:2:=U/I|Ohm|1%]"), editor);
        assertTrue(editor.contains("[Q1:CALCULATED:1:=U*I|W|1%]"), editor);
        String text = q.setSubQuestionsFromText(editor.replace(":=U*I|W|", ":=U^2/(U/I)|W|"));
        assertTrue(text.trim().endsWith("[Q0] P=[Q1]"), text);
        assertEquals(2, q.getSubQuestions().size());
        assertEquals("U^2/(U/I)", q.getSubQuestions().get(1).getAnswers().get(0).getText());

        // a dataset is replaced by imported values, which are stored in SI
        q.importDataset("I:2mA,4mA:A");
        assertEquals("0.002;0.004", q.getDataset("I").getItems());
        assertEquals(40, q.getDataset("U").getNumber_of_items());
        assertTrue(q.isChanged());

        // the answers of the first part, edited in place and set again, stay
        Question o = ohm();
        o.setChanged(false);
        o.setFirstAnswers(o.getFirstAnswers());
        assertEquals("U/I", o.getFirstAnswers().get(0).getText());
        assertTrue(o.isChanged());
        // a plugin is added to a question whose plugins were just set; the editor's script gets their names as a string
        o.setPlugins("[PI Tom's Uhr \"\"]");
        o.addPlugin("Uhr");
        assertEquals(List.of("Tom's", "Uhr"), new ArrayList<>(o.getPluginList().keySet()));
        assertTrue(o.getPluginContext().startsWith("initPluginContextMenues('Plugin: Tom\\'s(Uhr)<=>"), o.getPluginContext());
    }

    @Test
    void q5LoadQuestionForADatasetComputesTheExpectedResults() {
        Question q = ohm();
        assertEquals("", q.loadQuestion(3, null, null, null));
        double r = wert(q, "U") / wert(q, "I");
        Answer a = q.getFirstSubquestion().getAnswers().get(0);
        assertEquals(r, a.getErg().toDouble(), r * 1e-9);
        assertEquals(a.getErg().toDouble(), q.getFirstSubquestion().getErg().toDouble());
        assertEquals(r, q.GetLoesung(q.getVars(), "U/I", a.getZielEinheit(), a.getToleranz()).toDouble(), r * 1e-9);
        // the text the pupil sees carries the numbers of dataset 3
        String html = q.getClozeQuestions().get(0).getHtml();
        assertFalse(html.contains("{U}") || html.contains("{I}"), html);
        assertTrue(html.matches(".*U=[0-9.]+ V und I=[0-9.E-]+ A.*"), html);
        // a text with markup and an image tag without a number is rendered as HTML
        String text = q.getHtmlText("<p>Das ist <b>fett</b> [IMG]</p>", false);
        assertTrue(text.contains("<b>fett</b>") && text.contains("[IMG]"), text);
    }

    @Test
    void q6ScoreAPupilsAnswer() {
        Question q = ohm();
        q.loadQuestion(1, null, null, null);
        double r = wert(q, "U") / wert(q, "I");
        ScoreInfo ok = q.score(antwort("inp:" + r + "Ohm", 4));
        assertEquals(Score.OK, ok.status);
        assertEquals(4.0, ok.punkte, 1e-9);
        assertEquals(4.0, ok.sollpunkte, 1e-9);
        assertEquals("richtig beantwortet(4.0)", ok.toString());
        assertEquals("ergTrue", ScoreInfo.getColorClassString(ok.status, ok.punkte));
        assertEquals("wahr.jpg", ScoreInfo.getImageName(ok.status, ok.punkte));

        ScoreInfo falsch = q.score(antwort("inp:" + (2 * r) + "Ohm", 4));
        assertEquals(Score.FALSCH, falsch.status);
        assertEquals(0.0, falsch.punkte);
        assertEquals("Falsche Antwort", ScoreInfo.getBewertungsString(falsch.status, 4));
        assertEquals("ergFalse", ScoreInfo.getColorClassString(falsch.status, 4));
        assertEquals("<html><font color=red><b>Falsch</b></font></html>", ScoreInfo.getText(falsch.status, 4));
        // an essay is left to the teacher: not scored, out of the question's points
        Question essay = new Question(QuestionType.MoodleEssay);
        essay.setPunkte(5);
        ScoreInfo offen = essay.score(antwort("inp:Ein Aufsatz", 5));
        assertEquals(Score.NotScored, offen.status);
        assertEquals(0.0, offen.punkte);
        assertEquals(5.0, offen.sollpunkte);
        assertEquals("nicht beurteilt(0.0)", offen.toString());
        // a question worth nothing shows no colour, icon or text
        assertEquals("", ScoreInfo.getColorClassString(Score.OK, 0));
        assertEquals("", ScoreInfo.getImageName(Score.OK, 0));
    }

    @Test
    void q7ImportAndExportXmlKeepsTheContent() throws Exception {
        Question q = ohm();
        q.setPunkte(3);
        q.setTag("Elektro");
        q.setAbzug("10");
        q.setLicenceKey("Elektro;0cc175b9c0f1b6a831c399e269772661");
        // Moodle keeps the unit of a calculated answer in the unit list of the question
        q.setUnits("Ohm:1;kOhm:0.001");
        // program format: written by toLettoXML, read by the Question(Category, Node) constructor
        String xml = q.toLettoXML(0);
        org.w3c.dom.Element root = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
        Question p = new Question(null, root);
        assertEquals(xml, p.toLettoXML(0));
        assertEquals("10", p.getAbzug());
        assertFalse(p.isChanged());

        // Moodle format: written by toXML(moodle), read by parseXML
        String mxml = q.toXML(letto.xml.XMLnode.XMLMODE.moodle, 0);
        Question m = Question.parseXML(mxml, letto.xml.XMLnode.XMLMODE.moodle, null);
        assertNotNull(m, mxml);
        assertEquals(QuestionType.MoodleCalculated, m.getQuestionType());
        assertEquals(q.getName(), m.getName());
        assertEquals(3.0, m.getPunkte());
        assertEquals("Elektro", m.getTag());
        assertEquals(q.getQuestionText().getText(), m.getQuestionText().getText());
        Answer a = m.getFirstSubquestion().getAnswers().get(0);
        assertEquals("U/I", a.getText());
        assertEquals("Ohm", a.getEinheit());
        assertEquals(q.getDataset("I").getItems(), m.getDataset("I").getItems());
        assertEquals(q.getDataset("U").getItems(), m.getDataset("U").getItems());
        assertEquals("1%", a.getTolerance());
    }
}
