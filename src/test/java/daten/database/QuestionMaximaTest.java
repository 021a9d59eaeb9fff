/*
 * Builds a calculated question from letto-format XML, writes the moodle.mac resource to a
 * temporary file and runs calcMaxima with the external maxima command. calcMaxima fills each
 * answer's result from the formula in its maxima element. It returns an empty string on success
 * and an HTML error text on failure, and with its second argument true it returns a protocol of
 * the Maxima inputs and outputs. A maxima executable must be reachable under that command name.
 */
package daten.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import letto.Conf;
import letto.xml.XMLnode;
import org.junit.jupiter.api.Test;

/** Q4: the solutions of a calculated question computed by Maxima with the package file moodle.mac. */
class QuestionMaximaTest {

    /** A calculated question on U1 = 2 V and U2 = 20 V whose first answer has the given formula and unit. */
    static Question frage(String formel, String einheit) {
        // The answer text x is replaced: calcMaxima writes the formula back as the answer text, as
        // Maxima rewrote it.
        return Question.parseXML("<question type=\"calculated\"><name><text>Pegel</text></name>"
                + "<questiontext format=\"html\"><text>U1={U1}, U2={U2}</text></questiontext>"
                + "<maxima>" + formel + "</maxima>"
                + "<answer fraction=\"100\"><text>x</text><tolerance>1</tolerance><einheit>" + einheit + "</einheit></answer>"
                + "<dataset_definitions>" + dataset("U1", "2") + dataset("U2", "20") + "</dataset_definitions></question>",
                XMLnode.XMLMODE.letto, null);
    }

    private static String dataset(String name, String wert) {
        // Each dataset holds one item, so dataset 0 gives U1 = 2 and U2 = 20 and the results are
        // exact, for example 20*log10(20/2) = 20.
        return "<dataset_definition><name><text>" + name + "</text></name><einheit>V</einheit><dataset_items>"
                + "<dataset_item><number>1</number><value>" + wert + "</value></dataset_item></dataset_items></dataset_definition>";
    }

    /** The package file as the application writes it for Maxima (from the resource moodle.mac). */
    private static String paketDatei() throws Exception {
        // createTempFile already creates an empty file, so Files.copy needs REPLACE_EXISTING or it
        // fails on the existing target.
        Path mac = Files.createTempFile("moodle", ".mac");
        mac.toFile().deleteOnExit();
        try (InputStream in = Conf.getResourceAsStream("moodle.mac")) {
            Files.copy(in, mac, StandardCopyOption.REPLACE_EXISTING);
        }
        return mac.toString();
    }

    @Test
    void calcMaximaSolvesTheFormulaWithThePackageFunctions() throws Exception {
        Question q = frage("L:20*log10(U2/U1)", "");
        q.loadQuestion(0, null, null, null);
        String mac = paketDatei();
        assertEquals("", q.calcMaxima("maxima", false, mac));
        Answer a = q.getAnswers().get(0);
        assertEquals("(20*log(U2/U1))/log(10)", a.getText());   // log10 of the package, as Maxima rewrote it
        assertEquals("20", a.getAnswer());
        // saving again computes the same: the formula stays on the answer
        assertEquals("", q.calcMaxima("maxima", false, mac));
        // The original formula stays on the answer, so a second calcMaxima run starts from it
        // again and not from the rewritten text.
        assertEquals("L:20*log10(U2/U1)", a.getMaxima());
        assertEquals("20", a.getAnswer());
    }

    @Test
    void unitsAreCalculatedAndMaximaErrorsReported() throws Exception {
        String mac = paketDatei();
        Question q = frage("I:U2/(5Ohm)", "A");
        q.loadQuestion(0, null, null, null);
        assertEquals("", q.calcMaxima("maxima", false, mac));
        // U2/(5 Ohm) = 20 V / 5 Ohm = 4 A, and the unit comes back with the number.
        assertEquals("4A", q.getAnswers().get(0).getAnswer());

        // The missing closing parenthesis makes Maxima report a syntax error, and the answer is
        // left empty.
        q = frage("L:U2/(U1", "");
        q.loadQuestion(0, null, null, null);
        String fehler = q.calcMaxima("maxima", false, mac);
        assertTrue(fehler.startsWith("<b>Fehler in:</b> L:U2/(U1<br/>incorrect syntax"), fehler);
        assertEquals("", q.getAnswers().get(0).getAnswer());
        String protokoll = q.calcMaxima("maxima", true, mac);
        // The protocol shows that each dataset variable is declared real before the formula runs.
        assertTrue(protokoll.contains("<b>(%i)</b> declare(U1,real)<br/><b>(%o)</b> done"), protokoll);
        assertTrue(protokoll.contains("<b>Fehler:</b> incorrect syntax"), protokoll);
    }

    @Test
    void aPluginCallThatCannotBeCalculatedEndsTheMaximaProcess() throws Exception {
        Question q = frage("L:20*log10(U2/U1)", "");
        q.loadQuestion(0, null, null, null);
        // An unreadable formula is put on the answer after loading, so only the Maxima step fails.
        q.getAnswers().get(0).setMaxima(":U1*(");
        // The live child processes are counted before and after, to show that calcMaxima does not
        // leave a Maxima process running after this failure.
        long prozesse = ProcessHandle.current().children().filter(ProcessHandle::isAlive).count();
        String fehler = q.calcMaxima("maxima", false, paketDatei());
        assertTrue(fehler.endsWith("<br>Fehler bei Berechnung von U1*(<br>"), fehler);
        assertEquals(prozesse, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
    }
}
