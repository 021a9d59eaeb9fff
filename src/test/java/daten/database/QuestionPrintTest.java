/*
 * Prints a calculated and a multiple-choice question, each with a recorded pupil answer, through
 * toTEX and generateFile in every PRINTMODE, and prints a cloze question in PRINTERGEBNIS. Each
 * TexPrintContext wraps the question and a TexPrintMode that lists the datasets to print. The
 * tests fix which modes show the correct results and general feedback (ERGEBNIS) and which show
 * the pupil's answers (ANTWORT). Only PRINTINFO adds the calculation and the question info.
 * generateFile needs pdflatex, and it leaves files named after the question in the temporary
 * directory, which the test removes.
 */
package daten.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.Score;
import at.letto.tools.tex.Tex.PRINTMODE;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintMode;
import letto.xml.XMLnode;
import org.junit.jupiter.api.Test;

/** Q8: a question printed as TeX and PDF in each print mode (TeX compiler pdflatex). */
class QuestionPrintTest {

    /** U = {R}*{I} on R = 10 Ohm, I = 2 A (and 20 Ohm, 3 A), with the calculation P:R*I^2 and a pupil's wrong answer 19V. */
    private static Question ohm(String name) {
        Question q = Question.parseXML("<question type=\"calculated\"><name><text>" + name + "</text></name>"
                + "<questiontext format=\"html\"><text>R={R}, I={I}</text></questiontext>"
                + "<generalfeedback><text>Ohmsches Gesetz</text></generalfeedback>"
                + "<answer fraction=\"100\"><text>{R}*{I}</text><tolerance>1</tolerance><einheit>V</einheit></answer>"
                + "<dataset_definitions>" + dataset("R", "Ohm", "10", "20") + dataset("I", "A", "2", "3")
                + "</dataset_definitions></question>", XMLnode.XMLMODE.letto, null);
        // PRINTINFO prints this calculation: with dataset 1 it gives P = 20 Ohm * (3 A)^2 = 180 W.
        q.setMaxima("P:R*I^2");
        TestAntwort antwort = new TestAntwort();
        antwort.setEingabe("inp:19V");
        TestAnswerSubQuestion teil = new TestAnswerSubQuestion();
        teil.setSubQuestion(q.getSubQuestions().get(0));
        // Marking the part FALSCH is what makes the answer modes print 19V in colorfalsch.
        teil.setScored(Score.FALSCH);
        antwort.getAntwortenSubquestions().add(teil);
        q.setAnswers(antwort);
        return q;
    }

    private static String dataset(String name, String einheit, String... werte) {
        String s = "<dataset_definition><name><text>" + name + "</text></name><einheit>" + einheit + "</einheit><dataset_items>";
        // The items carry no number, so they count in order: dataset 0 is the first value and
        // dataset 1 the second.
        for (String w : werte) s += "<dataset_item><value>" + w + "</value></dataset_item>";
        return s + "</dataset_items></dataset_definition>";
    }

    /** Primary colours: Rot and Gruen are right; the pupil ticked Rot and Braun. */
    private static Question farben(String name) {
        Question q = Question.parseXML("<question type=\"multichoice\"><name><text>" + name + "</text></name>"
                + "<questiontext format=\"html\"><text>Welche sind Grundfarben?</text></questiontext>"
                + "<answer fraction=\"50\"><text>Rot</text></answer>"
                + "<answer fraction=\"50\"><text>Gruen</text></answer>"
                + "<answer fraction=\"0\"><text>Braun</text></answer></question>", XMLnode.XMLMODE.letto, null);
        TestAntwort antwort = new TestAntwort();
        // "|&|" joins the ticked choices, here Rot and Braun.
        antwort.setEingabe("inp:Rot|&|Braun");
        q.setAnswers(antwort);
        return q;
    }

    private static TexPrintContext context(Question q, PRINTMODE mode, int... datasets) {
        return new TexPrintContext(q, null, new TexPrintMode(mode, datasets, false, false, false), null, null);
    }

    @Test
    void generateFileWritesTexAndPdfInEachMode() throws Exception {
        String name = "Druck-" + System.nanoTime();
        for (Question q : new Question[] {ohm(name), farben(name)}) {
            for (PRINTMODE mode : PRINTMODE.values()) {
                // Datasets 0 and 1 make two variants in one file. The first is headed "Angabe Nr.
                // 1".
                File pdf = q.generateFile(context(q, mode, 0, 1));
                // The TeX source is read from beside the PDF, with the file extension swapped.
                String tex = new String(Files.readAllBytes(new File(pdf.getPath().replaceAll("pdf$", "tex")).toPath()), StandardCharsets.UTF_8);
                assertTrue(tex.contains("\\textbf{Angabe Nr. 1}") && tex.endsWith("\\end{document}\n"), tex);
                byte[] kopf = new byte[4];
                System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, kopf, 0, 4);
                // Every PDF file begins with the four bytes "%PDF".
                assertEquals("%PDF", new String(kopf, StandardCharsets.US_ASCII), mode + " " + q.getQuestionType());
            }
        }
        // Both questions share one name, so the .tex file left behind is the one from the
        // multiple-choice question, which the loop prints last.
        assertTrue(new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), name + ".tex").toPath()),
                StandardCharsets.UTF_8).contains("Welche sind Grundfarben?"));
        for (String ext : new String[] {"tex", "pdf", "aux", "log"})
            new File(System.getProperty("java.io.tmpdir"), name + "." + ext).delete();
    }

    /** The modes that print the correct results, and those that print the pupil's answers. */
    private static final Set<PRINTMODE> ERGEBNIS = EnumSet.of(PRINTMODE.PRINTERGEBNIS, PRINTMODE.PRINTANTWORTERGEBNIS, PRINTMODE.PRINTINFO);
    /**
     * PRINTANTWORTERGEBNIS is in both sets, so it prints results and answers.
     */
    private static final Set<PRINTMODE> ANTWORT = EnumSet.of(PRINTMODE.PRINTANTWORT, PRINTMODE.PRINTANTWORTERGEBNIS, PRINTMODE.PRINTEINSICHTNAHME);

    private static int anzahl(String text, String teil) {
        // Pattern.quote keeps backslashes and braces literal. Limit -1 keeps trailing empty parts,
        // so a match at the very end still counts: "aXbX" split on X gives 3 parts, which is 2
        // matches.
        return text.split(Pattern.quote(teil), -1).length - 1;
    }

    @Test
    void calculatedQuestionShowsResultAnswerAndCalculationOnlyInTheirModes() {
        Question q = ohm("Ohm");
        for (PRINTMODE mode : PRINTMODE.values()) {
            String tex = q.toTEX(context(q, mode, 1));
            assertTrue(tex.startsWith("R=20 Ohm, I=3 A"), mode + ": " + tex);
            // Dataset 1 gives U = 20 Ohm * 3 A = 60.0 V.
            assertEquals(ERGEBNIS.contains(mode), tex.contains("{\\color{blue}L\\\"osung: 60.0V"), mode + ": " + tex);
            assertEquals(ERGEBNIS.contains(mode), tex.contains("{\\color{blue}Ohmsches Gesetz"), mode + ": " + tex);
            assertEquals(ANTWORT.contains(mode), tex.contains("{\\color{colorfalsch}19V}"), mode + ": " + tex);
            assertEquals(mode == PRINTMODE.PRINTINFO, tex.contains("Berechnung:\n\n\\begingroup \\leftskip5mm $P=I^2\\,R=180\\,\\mathrm{W}$"), mode + ": " + tex);
            assertEquals(mode == PRINTMODE.PRINTINFO, tex.contains("{\\small\\color{colorinfo}QUESTION \\hspace{5mm}Calculated-NORMAL"), mode + ": " + tex);
        }
    }

    @Test
    void multichoiceMarksSolutionsAndTicksAsTheModeSays() {
        Question q = farben("Farben");
        for (PRINTMODE mode : PRINTMODE.values()) {
            String tex = q.toTEX(context(q, mode, 0));
            // Only the two right choices, Rot and Gruen, get the blue X.
            assertEquals(ERGEBNIS.contains(mode) ? 2 : 0, anzahl(tex, "{\\color{blue}X}"), mode + ": " + tex);
            // There are three boxes: Rot ticked and right, Braun ticked and wrong, Gruen right but
            // not ticked.
            assertEquals(ANTWORT.contains(mode) ? 3 : 0, anzahl(tex, "\\colorbox"), mode + ": " + tex);
            if (ANTWORT.contains(mode))   // ticked and right, ticked and wrong, right but not ticked
                assertTrue(tex.contains("\\colorbox{colorok}{X}") && tex.contains("\\colorbox{colorfalsch}{X}")
                        && tex.contains("\\colorbox{colorfalsch}{$\\,\\,$}"), mode + ": " + tex);
            // PRINTANTWORTERGEBNIS adds a third column to the choice table.
            String spalten = mode == PRINTMODE.PRINTANTWORTERGEBNIS ? "{|l|l|l|}" : "{|l|l|}";
            assertTrue(tex.contains("\\begin{longtable}[\\textwidth]" + spalten + "\\hline"), mode + ": " + tex);
        }
    }

    /** A cloze question prints the expected results of its parts where its text has their markers [Q0], [Q1]. */
    @Test
    void clozePrintsTheResultsOfItsPartsInPlaceOfTheMarkers() {
        Question q = new Question(QuestionType.MoodleCloze);
        // setSubQuestionsFromText turns the inline definitions into parts and returns the text
        // with only the markers [Q0] and [Q1].
        q.getQuestionText().setText(q.setSubQuestionsFromText("I = [Q0:CALCULATED:1:=12V/5Ohm|A|1%], linear? [Q1:SINGLECHOICE:1:=ja~%0%nein]"));
        String tex = q.toTEX(context(q, PRINTMODE.PRINTERGEBNIS, 0));
        // 12 V / 5 Ohm = 2.4 A, and no marker may be left in the printed text.
        assertTrue(tex.startsWith("I = {\\color{blue}L\\\"osung: 2.4A}, linear? ({\\color{blue}ja} / nein)") && !tex.contains("[Q"), tex);
    }
}
