package plugins.multimeter;

import static daten.database.QuestionJobsTest.antwort;
import static org.junit.jupiter.api.Assertions.*;

import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Score;
import at.letto.math.einheiten.ZielEinheit;
import daten.database.Answer;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.moodle.ScoreInfo;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import plugins.PluginEvent;
import plugins.uhr.Uhr;

/** Job P2: the MultiMeter plugin of a question, joined through the question's plugin text. */
class MultiMeterTest {

    /** A question whose only part is answered on the meter MM (params of the part: "MM;" + modus), U = 12 V. */
    static Question frage(String modus) {
        Question q = new Question(QuestionType.MoodleCalculated);
        q.setName("MultiMeter " + System.nanoTime());
        q.setPlugins("[PI MM MultiMeter \"UNIGOR;U\"]");
        q.getQuestionText().setText("<p>Miss die Spannung: [PIG MM \"off,w30\"/]</p>");
        q.loadQuestionForce(0, null);
        // as the plugin dialog does on OK: the plugin adds the dataset of its variable
        q.getPluginList().get("MM").generateDatasets(q);
        q.importDataset("U:12:V");
        SubQuestion sq = q.getFirstSubquestion();
        sq.setMode(SQMODE.PLUGIN);
        sq.setPluginParams("MM;" + modus);
        Answer a = sq.getAnswers().get(0);
        a.setText("U");
        a.setEinheit("V");
        a.setTolerance("2%");
        assertEquals("", q.loadQuestion(0, null, null, null));
        return q;
    }

    static MultiMeter mm(Question q) {
        return (MultiMeter) q.getPluginList().get("MM");
    }


    /** A click at the point (x,y) of the 1000x1000 meter. */
    static void klick(MultiMeter mm, int x, int y, PluginEvent.TYP typ) {
        mm.LEevent(new PluginEvent((x + 0.5) / 1000, (y + 0.5) / 1000, typ));
    }

    /** A click on the scale where the pointer shows the fraction z of the range (scale ends at (78,131) and (590,126), pivot (340,467)). */
    static void zeiger(MultiMeter mm, double z) {
        double a0 = -Math.atan(262.0 / 336), a1 = Math.atan(250.0 / 341);
        double phi = a0 + (a1 - a0) * z;
        klick(mm, (int) Math.round(340 + Math.tan(phi) * 267), 200, PluginEvent.TYP.MOUSELEFT);
    }

    static BufferedImage bild(Question q, String params) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(mm(q).getImage(params, q, null).getData()));
    }

    static boolean rot(int rgb) {
        return ((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) < 60 && (rgb & 255) < 60;
    }

    static boolean zeigerGezeichnet(BufferedImage img) {
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < 470; y++)
                if (rot(img.getRGB(x, y))) return true;
        return false;
    }

    @Test
    void p2MeterIsDrawnOperatedScoredAndGivesItsInternalResistance() throws Exception {
        Question q = frage("in");

        // drawn on the meter picture, front with the pointer at 12 V, and back
        BufferedImage vorne = bild(q, "var=U,w30");
        assertEquals(1000, vorne.getWidth());
        assertEquals(1000, vorne.getHeight());
        assertEquals(211, vorne.getRGB(5, 5) & 255, 3);
        assertTrue(zeigerGezeichnet(vorne));
        BufferedImage hinten = bild(q, "back");
        assertEquals(942, hinten.getWidth());
        assertEquals(803, hinten.getHeight());
        assertEquals(211, hinten.getRGB(900, 780) & 255, 3);

        // the pupil turns the range switch five steps to 31.6 V and puts the pointer on 12 V
        MultiMeter mm = mm(q);
        for (int i = 0; i < 5; i++) klick(mm, 332, 710, PluginEvent.TYP.MOUSELEFT);
        zeiger(mm, 12 / 31.6);
        String eingabe = mm.LEgetLoesung();
        assertTrue(eingabe.startsWith("PLUS;5;"), eingabe);
        ScoreInfo ok = q.score(antwort("inp:" + eingabe, 2));
        assertEquals(Score.OK, ok.status);
        assertEquals(2.0, ok.punkte, 1e-9);
        // the same pointer on the 100 V range reads 38 V
        ScoreInfo falsch = q.score(antwort("inp:" + eingabe.replace("PLUS;5;", "PLUS;4;"), 2));
        assertEquals(Score.FALSCH, falsch.status);
        assertEquals(0.0, falsch.punkte);

        // a formula uses the meter: its internal resistance on the range it would choose
        ZielEinheit ze = new ZielEinheit();
        assertEquals(10e6, q.GetLoesung(q.getVars(), "MM(U)", ze, null).toDouble(), 1);
        assertEquals(3.16e6, q.GetLoesung(q.getVars(), "MM(U/6)", ze, null).toDouble(), 1);
    }

    @Test
    void pluginTextGivesThePluginsByTypeAndTheMeterItsVariable() {
        Question q = new Question(QuestionType.MoodleCalculated);
        q.setPlugins("[PI Uhr1 Uhr \"\"],[PI MM MultiMeter \"unigor; I2\"],[PI X Gibtsnicht \"a\"]");
        assertEquals(List.of("Uhr1", "MM"), new ArrayList<>(q.getPluginList().keySet()));
        assertTrue(q.getPlugin("Uhr1") instanceof Uhr);
        assertEquals("MultiMeter", mm(q).getTyp());
        assertNull(q.getPlugin("X"));
        q.loadQuestionForce(0, null);
        mm(q).generateDatasets(q);
        assertEquals("A", q.getDataset("I2").getEinheit());
        assertEquals("0.5u-3", q.getDataset("I2").getZahlenbereich());
        assertTrue(mm(q).getImageTemplates().stream().anyMatch(t -> t[1].equals("[PIG MM \"var=I2,AC,w30\"/]")));
        // a new text replaces the plugins
        q.setPlugins("[PI R MultiMeter \"R1\"]");
        assertEquals(List.of("R"), new ArrayList<>(q.getPluginList().keySet()));
        q.getPluginList().get("R").generateDatasets(q);
        assertEquals("Ohm", q.getDataset("R1").getEinheit());
    }

    @Test
    void aDeviceNameBeforeTheVariableAndAViewWithoutValueOnTheAcSetting() {
        Question q = new Question(QuestionType.MoodleCalculated);
        q.setPlugins("[PI MM MultiMeter \"U;UNIGOR\"]");
        q.loadQuestionForce(0, null);
        mm(q).generateDatasets(q);
        assertEquals("V", q.getDataset("U").getEinheit());
        assertNull(q.getDataset("UNIGOR"));
        // a part shown in view mode whose answer has no value yet: the pupil picks ~
        SubQuestion sq = new SubQuestion(q);
        sq.setPluginParams("MM;view");
        mm(q).parseLEParams(sq, q.getVars());
        klick(mm(q), 364, 950, PluginEvent.TYP.MOUSELEFT);
        assertEquals("WECHSEL;0;0.0;", mm(q).LEgetLoesung());
    }

    @Test
    void drawParamsChooseValueKindPointerAndSideAndKeepThePupilsSetting() throws Exception {
        Question q = frage("in");
        MultiMeter mm = mm(q);
        mm.LEsetLoesung("MINUS;20;0.5;");
        // the white marker under the selected kind of current: + at x=300, ~ at x=364
        BufferedImage dc = bild(q, "var=U");
        assertEquals(0xffffff, dc.getRGB(300, 985) & 0xffffff);
        assertEquals(0, dc.getRGB(364, 985) & 0xffffff);
        BufferedImage ac = bild(q, "var=U,~");
        assertEquals(0, ac.getRGB(300, 985) & 0xffffff);
        assertEquals(0xffffff, ac.getRGB(364, 985) & 0xffffff);
        assertTrue(zeigerGezeichnet(dc));
        assertFalse(zeigerGezeichnet(bild(q, "var=U;OFF")));
        BufferedImage hinten = bild(q, "w30,back");
        assertEquals(942, hinten.getWidth());
        assertEquals(803, hinten.getHeight());
        assertEquals("MINUS;20;0.5;", mm.LEgetLoesung());
    }

    @Test
    void pupilsClicksSwitchKindRangeAndPointer() {
        Question q = frage("in");
        MultiMeter mm = mm(q);
        klick(mm, 332, 950, PluginEvent.TYP.MOUSELEFT);
        assertTrue(mm.LEgetLoesung().startsWith("MINUS;0;"));
        klick(mm, 364, 950, PluginEvent.TYP.MOUSERIGHT);
        assertTrue(mm.LEgetLoesung().startsWith("MINUS;0;"), "a right click does not switch the kind");
        klick(mm, 364, 950, PluginEvent.TYP.MOUSELEFT);
        assertTrue(mm.LEgetLoesung().startsWith("WECHSEL;0;"));
        // knob centre: right turns back (from off to 3.16 A), left forward; the ring: by its angle
        klick(mm, 332, 710, PluginEvent.TYP.MOUSERIGHT);
        assertTrue(mm.LEgetLoesung().startsWith("WECHSEL;35;"));
        klick(mm, 332, 710, PluginEvent.TYP.MOUSELEFT);
        assertTrue(mm.LEgetLoesung().startsWith("WECHSEL;0;"));
        klick(mm, 482, 710, PluginEvent.TYP.MOUSELEFT);
        assertTrue(mm.LEgetLoesung().startsWith("WECHSEL;27;"));
        klick(mm, 332, 560, PluginEvent.TYP.MOUSELEFT);
        assertTrue(mm.LEgetLoesung().startsWith("WECHSEL;0;"));
        // the pointer follows a click on the scale: its start and its end
        klick(mm, 78, 131, PluginEvent.TYP.MOUSELEFT);
        assertEquals(0.0, Double.parseDouble(mm.LEgetLoesung().split(";")[2]), 0.01);
        klick(mm, 590, 126, PluginEvent.TYP.MOUSELEFT);
        assertEquals(1.0, Double.parseDouble(mm.LEgetLoesung().split(";")[2]), 0.01);

        // showing a value ("view"): the pointer follows the value on the chosen range, DC shows nothing on ~
        Question v = frage("view");
        MultiMeter mv = mm(v);
        mv.parseLEParams(v.getFirstSubquestion(), v.getVars());
        for (int i = 0; i < 5; i++) klick(mv, 332, 710, PluginEvent.TYP.MOUSELEFT);
        klick(mv, 590, 126, PluginEvent.TYP.MOUSELEFT);
        assertEquals(12 / 31.6, Double.parseDouble(mv.LEgetLoesung().split(";")[2]), 1e-9);
        klick(mv, 364, 950, PluginEvent.TYP.MOUSELEFT);
        assertEquals("WECHSEL;5;0.0;", mv.LEgetLoesung());
    }

    @Test
    void scoringDependsOnInputOrViewRangeAndUnit() {
        // view: only the range is scored, the pointer must stand between 0.2 and 1.05
        Question v = frage("view");
        mm(v).parseLEParams(v.getFirstSubquestion(), v.getVars());
        assertEquals(Score.OK, v.score(antwort("inp:PLUS;5;" + 12 / 31.6 + ";", 2)).status);
        assertEquals(Score.OK, v.score(antwort("inp:PLUS;6;" + 12 / 10.0 * 0.87 + ";", 2)).status);
        assertEquals(Score.FALSCH, v.score(antwort("inp:PLUS;2;0.012;", 2)).status);

        // input: the reading must be the expected value with its unit
        Question q = frage("in");
        assertEquals(Score.FALSCH, q.score(antwort("inp:MINUS;5;" + 12 / 31.6 + ";", 2)).status, "-12 V on the DC- side");
        assertEquals(Score.FALSCH, q.score(antwort("inp:PLUS;28;" + 12 / 31.6 + ";", 2)).status, "a current range");
        ScoreInfo unsinn = q.score(antwort("inp:Zeiger", 2));
        assertEquals(Score.FALSCH, unsinn.status);
        assertEquals("Zeiger", unsinn.subInfo.values().iterator().next().getSchuelerErgebnis().toStringUnquoted());
    }

    @Test
    void internalResistanceFollowsTheRangeTheValueSelects() {
        Question q = frage("in");
        ZielEinheit ze = new ZielEinheit();
        // voltage: 1 MOhm per volt of the range below 4 V, else 10 MOhm; 3.16 V ranges take up to 3.17 V
        assertEquals(3.16e6, q.GetLoesung(q.getVars(), "MM(U*3.165/12)", ze, null).toDouble(), 1);
        assertEquals(10e6, q.GetLoesung(q.getVars(), "MM(U*3.17/12)", ze, null).toDouble(), 1);
        assertEquals(3.16e6, q.GetLoesung(q.getVars(), "MM(-U/6)", ze, null).toDouble(), 1);
        assertEquals(1e6, q.GetLoesung(q.getVars(), "MM(U/24)", ze, null).toDouble(), 1);
        // current: the shunt of the range
        assertEquals(4.0 / 3, q.GetLoesung(q.getVars(), "MM(U/12kOhm)", ze, null).toDouble(), 1e-9);
        assertEquals(1000, q.GetLoesung(q.getVars(), "MM(U/12MOhm)", ze, null).toDouble(), 1e-9);
        // anything else: 0 Ohm
        assertEquals(0, q.GetLoesung(q.getVars(), "MM(U/U*5Ohm)", ze, null).toDouble(), 1e-9);
    }
}
