package daten.database;

import static daten.database.QuestionJobsTest.antwort;
import static daten.database.QuestionJobsTest.ohm;
import static daten.database.QuestionJobsTest.wert;
import static org.junit.jupiter.api.Assertions.*;

import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Score;
import daten.moodle.ScoreInfo;
import org.junit.jupiter.api.Test;

/** The rules the question jobs rest on: scoring tolerance and units, dataset ranges, the test dataset text. */
class QuestionRulesTest {

    @Test
    void scoringChecksToleranceAndUnit() {
        Question q = ohm();
        q.setUnitPenalty(0.25);
        q.loadQuestion(2, null, null, null);
        double r = wert(q, "U") / wert(q, "I");
        // relative tolerance of 1 %
        assertEquals(Score.OK, q.score(antwort("inp:" + (r * 1.009) + "Ohm", 4)).status);
        assertEquals(Score.FALSCH, q.score(antwort("inp:" + (r * 1.011) + "Ohm", 4)).status);
        assertEquals(Score.FALSCH, q.score(antwort("inp:" + (r * 0.989) + "Ohm", 4)).status);
        // the same value with an SI prefix, and with the unit written out of base units
        assertEquals(Score.OK, q.score(antwort("inp:" + (r / 1000) + "kOhm", 4)).status);
        assertEquals(Score.OK, q.score(antwort("inp:" + r + "V/A", 4)).status);
        // the right number with a wrong unit or none: the unit penalty is deducted
        ScoreInfo eh = q.score(antwort("inp:" + r + "W", 4));
        assertEquals(Score.EINHEITENFEHLER, eh.subInfo.values().iterator().next().status);
        assertEquals(3.0, eh.punkte, 1e-9);
        assertEquals(Score.TEILWEISE_OK, eh.status);
        assertEquals(3.0, q.score(antwort("inp:" + r, 4)).punkte, 1e-9);
        // no answer, an unreadable one
        assertEquals(Score.FALSCH, q.score(antwort("", 4)).status);
        assertEquals(0.0, q.score(antwort("inp:R=?", 4)).punkte);
        // an absolute tolerance
        q.getFirstSubquestion().getAnswers().get(0).setTolerance("2Ohm");
        q.loadQuestionForce(2, null);
        assertEquals(Score.OK, q.score(antwort("inp:" + (r + 1.9) + "Ohm", 4)).status);
        assertEquals(Score.FALSCH, q.score(antwort("inp:" + (r + 2.1) + "Ohm", 4)).status);
    }

    @Test
    void clozeScoringScalesPointsFollowsUpErrorsAndStrictMode() {
        Question q = new Question(QuestionType.MoodleClozeCalc);
        q.setName("P " + System.nanoTime());
        q.loadQuestionForce(0, null);
        q.getQuestionText().setText("I=" + q.insSubQuestion(-1, SQMODE.CALCULATED, null, null, "1%", "100")
                + "P=" + q.insSubQuestion(-1, SQMODE.CALCULATED, null, null, "1%", "100"));
        q.addNewDataset("U", "10-20", "V");
        q.addNewDataset("R", "1k-10k", "Ohm");
        q.getSubQuestions().get(0).getAnswers().get(0).setText("U/R");
        q.getSubQuestions().get(0).getAnswers().get(0).setEinheit("A");
        q.getSubQuestions().get(1).setGrade(3);
        q.getSubQuestions().get(1).getAnswers().get(0).setText("U*Q0");
        q.getSubQuestions().get(1).getAnswers().get(0).setEinheit("W");
        q.loadQuestion(1, null, null, null);
        double u = wert(q, "U"), i = u / wert(q, "R");
        assertEquals(u * i, q.getSubQuestions().get(1).getErg().toDouble(), u * i * 1e-9);

        // grades 1 and 3 scaled to the 8 points of the question in the test
        ScoreInfo ok = q.score(antwort("inp:" + i + "A<c>" + (u * i) + "W", 8));
        assertEquals(Score.OK, ok.status);
        assertEquals(8.0, ok.punkte, 1e-9);
        assertEquals(6.0, ok.subInfo.get(q.getSubQuestions().get(1)).punkte, 1e-9);
        // a wrong current, but the power right for that current: only the first part is lost
        ScoreInfo folge = q.score(antwort("inp:" + (2 * i) + "A<c>" + (u * 2 * i) + "W", 8));
        assertEquals(Score.TEILWEISE_OK, folge.status);
        assertEquals(6.0, folge.punkte, 1e-9);

        // strict: points only when a part is fully right or 99 % are reached
        q.setStreng(true);
        assertEquals(6.0, q.score(antwort("inp:" + (2 * i) + "A<c>" + (u * i) + "W", 8)).punkte, 1e-9);
        q.setUnitPenalty(0.1);
        ScoreInfo streng = q.score(antwort("inp:" + i + "V<c>" + (u * i) + "V", 8));
        assertEquals(0.0, streng.punkte);
        assertEquals(Score.FALSCH, streng.status);
    }

    @Test
    void datasetRangesWithSiPrefixes() {
        Question q = ohm();
        // the ranges the multimeter plugin asks for
        q.addDataset("C", "0.4n-400u", "F");
        q.addDataset("R", "4-4M", "Ohm");
        q.addDataset("N", "-5--1", "");
        q.addNewDataset("X", "1-", "V");
        // the ranges of the default config datasetDefault: a standard series and whole numbers
        q.addDataset("RE", "E12:1k-100k", "Ohm");
        q.addDataset("Z", "I1-10", "");
        assertEquals(40, q.getDataset("C").getNumber_of_items());
        assertEquals(0, q.getDataset("X").getNumber_of_items());
        for (int n = 0; n < 40; n++) {
            q.loadQuestionForce(n, null);
            assertBetween(1, 10, wert(q, "U"));
            assertEquals(Math.rint(wert(q, "U")), wert(q, "U"));
            assertBetween(0.0005, 1, wert(q, "I"));
            assertBetween(0.4e-9, 400e-6, wert(q, "C"));
            assertBetween(4, 4e6, wert(q, "R"));
            assertBetween(-5, -1, wert(q, "N"));
            double re = wert(q, "RE");
            assertBetween(1e3, 1e5, re);
            double mantisse = re / Math.pow(10, Math.floor(Math.log10(re)));
            assertTrue(java.util.stream.DoubleStream.of(1.0, 1.2, 1.5, 1.8, 2.2, 2.7, 3.3, 3.9, 4.7, 5.6, 6.8, 8.2)
                    .anyMatch(x -> Math.abs(x - mantisse) < 1e-9), re + " not in E12");
            assertEquals(Math.rint(wert(q, "Z")), wert(q, "Z"));
            assertEquals("F", q.getVars().get("C").toString().replaceAll("^[-0-9.E ]+", "").trim());
        }
        // a range covering decades spreads its values over them
        assertTrue(java.util.Arrays.stream(q.getDataset("C").getItems().split(";"))
                .mapToDouble(Double::parseDouble).anyMatch(v -> v < 1e-6));
    }

    @Test
    void testDatasetTextLoadsTheSameValuesAgain() {
        Question q = ohm();
        q.loadQuestion(5, null, null, null);
        String text = q.getTestDataset();
        double r = q.getFirstSubquestion().getErg().toDouble();

        // another copy of the question, loaded for dataset 0 with the text of dataset 5
        Question p = q.clone();
        p.loadQuestion(0, text, null, null);
        assertEquals(text, p.getTestDataset());
        assertEquals(wert(q, "I"), wert(p, "I"));
        assertEquals(r, p.getFirstSubquestion().getErg().toDouble(), r * 1e-12);
        assertEquals(Score.OK, p.score(antwort("inp:" + r + "Ohm", 1)).status);
    }

    static void assertBetween(double min, double max, double v) {
        double eps = 1e-9 * Math.max(Math.abs(min), Math.abs(max));
        assertTrue(v >= min - eps && v <= max + eps, v + " not in " + min + ".." + max);
    }
}
