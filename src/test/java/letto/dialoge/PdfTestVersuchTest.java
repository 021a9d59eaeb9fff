/*
 * Runs the print dialog PdfTestVersuch for a test activity of GradeBookData and checks the files
 * it leaves in the system temp directory. Files are found by the teacher's user name as a prefix
 * and by their modification time, so only printouts of this run count; the .tex source is read to
 * check the content. At the end every file with that prefix is deleted.
 */
package letto.dialoge;

import static at.letto.TestDatabase.inject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import at.letto.TestDatabase;
import at.letto.beurteilung.GradeBookData;
import daten.database.Activity;
import daten.database.TestVersuch;
import letto.TestHandler;
import letto.login.Login;
import org.junit.jupiter.api.Test;

/** T1: the print dialog "pdfTest" prints the current test for the whole class and one attempt (pdflatex). */
class PdfTestVersuchTest {

    /** The printouts written since the call, by the user name the file names start with. */
    private static List<File> neueDrucke(String user, long seit) {
        // listFiles gives null if the directory cannot be read, and the loop then sees an empty
        // array.
        File[] f = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith(user + "-"));
        List<File> l = new ArrayList<>();
        // Only files changed at or after seit are kept; older printouts with the same prefix are
        // skipped.
        for (File x : f == null ? new File[0] : f) if (x.lastModified() >= seit) l.add(x);
        return l;
    }

    @Test
    void t1PrintsTheTestForTheClassAndAnAttemptWithItsAnswers() throws Exception {
        GradeBookData data = new GradeBookData();
        EntityManager em = TestDatabase.createEntityManager();
        TestHandler th = new TestHandler();
        em.getEntityManagerFactory().getCache().evictAll(); // the data as the program reads it from the database
        th.setA(em.find(Activity.class, data.act1.getId()));
        Login login = new Login();
        login.setUser(data.lehrer1);
        PdfTestVersuch p = new PdfTestVersuch();
        inject(p, "em", em);
        inject(p, "testHandler", th);
        inject(p, "login", login);
        String user = data.lehrer1.getName();

        // The start is set one second back so that a file time rounded down still counts.
        long start = System.currentTimeMillis() - 1000;
        p.setAllUsers(true);
        p.print();
        List<File> pdf = neueDrucke(user, start);
        assertEquals(1, pdf.stream().filter(f -> f.getName().endsWith(".pdf")).count(), pdf.toString());
        // The first new file's lowercase extension is replaced with .tex to reach the source of
        // the printout.
        String tex = new String(Files.readAllBytes(new File(pdf.get(0).getPath().replaceAll("\\.[a-z]+$", ".tex")).toPath()), StandardCharsets.UTF_8);
        // split on \section* gives one more piece than there are markers, hence the minus one.
        assertEquals(2, tex.split("\\\\section\\*").length - 1, "a new attempt for each of the two pupils");

        // Sleeping a second after taking the time keeps the files of the class print out of this
        // list.
        start = System.currentTimeMillis();
        Thread.sleep(1000);
        p.printVersuch(em.find(TestVersuch.class, data.v1.getId()));
        List<File> versuch = neueDrucke(user, start);
        File texV = versuch.stream().filter(f -> f.getName().endsWith(".tex")).findFirst().get();
        String t = new String(Files.readAllBytes(texV.toPath()), StandardCharsets.UTF_8);
        // The attempt's printout names the pupil and the question.
        assertTrue(t.contains("Maier") && t.contains("Q1 " + data.n), t);
        assertTrue(versuch.stream().anyMatch(f -> f.getName().endsWith(".pdf")));
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith(user + "-"))) f.delete();
    }
}
