/*
 * A view-scoped JSF bean that prints tests as a TeX source file, PDF or ZIP download. The view
 * sets the output type, print mode and layout flags through the setters; print then maps these to
 * a Tex print mode and TexPrintMode. It either prints the TestHandler's current attempt, or prints
 * every student of the test's class: in question mode it starts fresh attempts for them, otherwise
 * it loads their existing attempts. printVersuch prints one given attempt with its answers.
 */
package letto.dialoge;

import at.letto.tools.ZipFileWriter;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintMode;

import daten.database.Klasse;
import daten.database.SchuelerKlasse;
import daten.database.TestVersuch;
import daten.moodle.MoodleException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.TestHandler;
import letto.Tools;
import letto.login.Login;

@Named("pdfTest")
@ViewScoped
public class PdfTestVersuch implements Serializable {
    private static final long serialVersionUID = -1L;

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    @Inject
    private TestHandler testHandler;
    @Inject
    private Login login;

    /**
     * Codes compared against ausgTyp to choose TeX, PDF or ZIP output.
     */
    private static final int ausgPdf = 0;
    private static final int ausgTex = 1;
    private static final int ausgZip = 2;

    private int  ausgTyp = ausgPdf;
    /**
     * Print-mode code, mapped in print: 1 to 4 select a specific mode, and any other value prints
     * the questions only.
     */
    private int  ausgArt = 0;
    private boolean newPage = false;
    private boolean line = false;
    private boolean allUsers = false;



    public PdfTestVersuch() {
    }

    @PostConstruct
    public void init() {
    }

    public void print() {
        // For example, ausgArt 3 gives PRINTANTWORTERGEBNIS, while 0 or 7 keeps PRINTFRAGE.
        Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
        if (ausgArt == 1) printmode=Tex.PRINTMODE.PRINTERGEBNIS;
        if (ausgArt == 2) printmode=Tex.PRINTMODE.PRINTANTWORT;
        if (ausgArt == 3) printmode=Tex.PRINTMODE.PRINTANTWORTERGEBNIS;
        if (ausgArt == 4) printmode=Tex.PRINTMODE.PRINTEINSICHTNAHME;

        // für alle das Test bzw. Testversuche erzeugen
        if (allUsers) {
            // für alle versuche erzeugen
            if (testHandler.getTest()==null)
                return;
            // Liste von Versuchen erzeugen
            List<TestVersuch> versuche = new ArrayList<>();
            // Klasse, für die Testversuche gedruckt werden sollen
            Klasse k = testHandler.getTest().getActivity().getLehrerKlasse().getKlasse();
            TexAlleTestversuche texAlleTestversuche = new TexAlleTestversuche();
            // Question printing needs no existing attempts, so a new attempt is started for each
            // student. A null result from startTestUser skips that student.
            if (printmode == Tex.PRINTMODE.PRINTFRAGE) {
                // keine bestehenden Testversuche erforderlich
                for (SchuelerKlasse sk : k.getSchuelerKlasses()) {
                    TestVersuch v = testHandler.startTestUser(sk.getUser(), false);
                    if (v != null) {
                        versuche.add(v);
                    }
                }
                texAlleTestversuche.setTestversuche(versuche);
            } else {
                // Loads the existing attempts of this test for students of the class, sorted by
                // surname, first name and start date. A student with several attempts appears once
                // per attempt.
                List<TestVersuch> vers = em.createQuery("select v from TestVersuch v join v.user u join u.schuelerKlasses sk join sk.klasse k join v.test t where t = :test and k = :klasse order by u.nachname, u.vorname, v.startdatum", TestVersuch.class)
                        .setParameter("klasse", k)
                        .setParameter("test", testHandler.getTest())
                        .getResultList();
                texAlleTestversuche.setTestversuche(vers);
            }

            // The TeX file is written under the "TexDocs" directory with the user's name, and the
            // ".tex" file next to that base name is downloaded.
            if (ausgTyp == ausgTex) {
                // TexFile drucken
                String filename = Conf.Get("TexDocs") + "/Test-" + login.getUser().getName();
                Tex.generateTex(texAlleTestversuche, filename, new TexPrintMode(printmode, new int[0], false, newPage, line), login.getLicence(), login.getUser());
                Tools.downloadFile(filename + ".tex", "text/plain");
            }

            // All attempts end up in one PDF.
            if (ausgTyp == ausgPdf) {
                String filename = Tex.generatePDF(texAlleTestversuche, login.getUser().getName(), new TexPrintMode(printmode, new int[0], false, newPage, line), login.getLicence(), login.getUser());
                Tools.downloadPDF(filename);
            }

            // ZIP output runs only when there is at least one attempt, since the last attempt is
            // read to name the archive.
            if (ausgTyp == ausgZip && texAlleTestversuche.getTestversuche().size()>0) {
                try {
                    // Jeden testversuch als einzelnes PDF drucken
                    TestVersuch tv = texAlleTestversuche.getTestversuche().get(texAlleTestversuche.getTestversuche().size()-1);
                    String filename = tv.getName();
                    TexPrintMode mode = new TexPrintMode(printmode, new int[0], false, newPage, line);
                    TexPrintContext context = new TexPrintContext(tv, login.getUser().getName(), mode,
                            login.getLicence(), login.getUser());
                    context.setZip(true);
                    context.setZielDateiname(filename);
                    filename = context.getZipziel();
                    ZipFileWriter zipFileWriter = new ZipFileWriter(filename);
                    for (TestVersuch testVersuch : texAlleTestversuche.getTestversuche()) {
                        // A failure for one attempt is logged and skipped, so the remaining PDFs
                        // still go into the archive.
                        try {
                            String pdffilename = Tex.generatePDF(testVersuch, login.getUser().getName(), mode, login.getLicence(), login.getUser());
                            zipFileWriter.addFile(pdffilename);
                        } catch (Exception ex) {
                            System.out.println("Exception beim Testdruck als Zip von "+testVersuch.getName() +" :");
                            ex.printStackTrace();
                        }
                    }
                    zipFileWriter.close();
                    Tools.downloadZIP(filename);
                } catch (Exception ex) {
                    // This outer failure is only logged; unlike the single-attempt branch, nothing
                    // is sent to the browser.
                    System.out.println("Exception beim Testdruck als Zip von "+testHandler.getTest().getActivity().getLehrerKlasse().getBezeichnung().toString() +" :");
                    ex.printStackTrace();
                }
            }

        } else {

            // Single-attempt output. Errors go to the browser via downloadError: a MoodleException
            // sends its own info, and any other exception sends its stack trace.
            try {
                if (ausgTyp == ausgTex) {
                    String filename = Conf.Get("TexDocs") + "/Test-" + login.getUser().getName();
                    Tex.generateTex(testHandler.getTestVersuch(), filename, new TexPrintMode(printmode, new int[0], false, newPage, line), login.getLicence(), login.getUser());
                    Tools.downloadFile(filename + ".tex", "text/plain");
                }

                if (ausgTyp == ausgPdf) {
                    String filename = Tex.generatePDF(testHandler.getTestVersuch(), login.getUser().getName(), new TexPrintMode(printmode, new int[0], false, newPage, line), login.getLicence(), login.getUser());
                    Tools.downloadPDF(filename);
                }

                if (ausgTyp == ausgZip) {
                    String filename = Tex.generatePDF(testHandler.getTestVersuch(), login.getUser().getName(), new TexPrintMode(printmode, new int[0], false, newPage, line), login.getLicence(), login.getUser());
                    // The archive takes the PDF name plus ".zip", and finally closes the writer
                    // even if adding the file fails.
                    ZipFileWriter zipFileWriter = new ZipFileWriter(filename+".zip");
                    try {
                        zipFileWriter.addFile(filename);
                    } finally {
                        zipFileWriter.close();
                    }
                    Tools.downloadZIP(filename+".zip");
                }

            } catch (Exception e) {
                if (e instanceof MoodleException) {
                    Tools.downloadError("Fehler beim Drucken\n\n" + ((MoodleException) e).getInfo());
                } else {
                    Tools.downloadError("Fehler beim Drucken\n\n" + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    }

    /**
     * PDF für diesen speziellen Versuch erzeugen
     * @param v
     */
    public void printVersuch(TestVersuch v) {
        // Always prints with answers, whatever ausgArt is set to; only newPage and line come from
        // the bean's state.
        Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTANTWORT;
        try {
            String filename = Tex.generatePDF(v, login.getUser().getName(), new TexPrintMode(printmode, new int[0], false, newPage, line), login.getLicence(), login.getUser());
            Tools.downloadPDF(filename);
        } catch (Exception e) {
            if (e instanceof MoodleException) {
                Tools.downloadError("Fehler beim Drucken\n\n" + ((MoodleException) e).getInfo());
            } else {
                Tools.downloadError("Fehler beim Drucken\n\n" + Arrays.toString(e.getStackTrace()));
            }
        }
    }


    /**********************************************************************************/
    /**********************                               *****************************/
    /**********************   GETTER / SETTER             *****************************/
    /**********************                               *****************************/
    /**********************************************************************************/

    public int getAusgTyp() {
        return ausgTyp;
    }

    public void setAusgTyp(int ausgTyp) {
        this.ausgTyp = ausgTyp;
    }

    public int getAusgArt() {
        return ausgArt;
    }

    public void setAusgArt(int ausgArt) {
        this.ausgArt = ausgArt;
    }

    public boolean isNewPage() {
        return newPage;
    }

    public void setNewPage(boolean newPage) {
        this.newPage = newPage;
    }

    public boolean isLine() {
        return line;
    }

    public void setLine(boolean line) {
        this.line = line;
    }

    public boolean isAllUsers() {
        return allUsers;
    }

    public void setAllUsers(boolean allUsers) {
        this.allUsers = allUsers;
    }
}
