package at.letto.tools.tex;

import at.letto.globalinterfaces.LettoUser;
import at.letto.tools.LicenseKey;

import daten.moodle.MoodleException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

/**
 * Everything a printout needs: the printed object, print mode, current dataset, licence and user,
 * the TeX document pieces and the file names. compileTex runs the TeX compiler of the
 * configuration (TEX_Compiler with TEX_Parameter, %d = directory, %f = TeX file).
 */
@Getter
@Setter
public class TexPrintContext {

    private static int zaehler = 0;

    private final TexPrintable doc;
    private final String userName;
    private final TexPrintMode mode;
    private final LicenseKey license;
    private final LettoUser user;
    /** The dataset printed right now. */
    private int datasetNr;
    /** A dataset given as text ("name=value;..."), null for none. */
    private String testDataset;
    /** The printout goes into a zip archive. */
    private boolean zip = false;
    /** Path of the TeX/PDF file without extension. */
    private String filename;
    private String zielDateiname;
    private TexPrintParameter pp;

    public TexPrintContext(TexPrintable doc, String userName, TexPrintMode mode, LicenseKey license, LettoUser user) {
        this.doc = doc;
        this.userName = userName;
        this.mode = mode;
        this.license = license;
        this.user = user;
        this.datasetNr = mode.getDatasets().get(0);
        setZielDateiname((userName == null ? "" : userName + "-") + System.currentTimeMillis() + "-" + naechsteNummer());
    }

    private static synchronized int naechsteNummer() {
        return ++zaehler;
    }

    public TexPrintParameter getPp() {
        if (pp == null) pp = new TexPrintParameter();
        return pp;
    }

    /** Sets the file name (without path and extension); the file lies in the TeX directory. */
    public void setZielDateiname(String name) {
        zielDateiname = dateiname(name);
        filename = TexPrintParameter.conf("TexDocs", System.getProperty("java.io.tmpdir")) + "/" + zielDateiname;
    }

    /** Path of the zip archive named after the target file name. */
    public String getZipziel() {
        return TexPrintParameter.conf("PDFPfad", System.getProperty("java.io.tmpdir")) + "/" + zielDateiname + ".zip";
    }

    /** A file name of letters, digits, '-', '_' and '.' only. */
    static String dateiname(String name) {
        if (name == null || name.trim().length() == 0) name = "letto";
        return name.trim().replaceAll("[^a-zA-Z0-9\\-_\\.]", "_");
    }

    /** Compiles filename.tex and returns the PDF; a failed compilation throws a MoodleException. */
    public File compileTex() {
        File tex = new File(filename + ".tex");
        File dir = tex.getAbsoluteFile().getParentFile();
        File pdf = new File(filename + ".pdf");
        if (pdf.exists()) pdf.delete();
        List<String> cmd = new ArrayList<>();
        cmd.add(TexPrintParameter.conf("TEX_Compiler", "pdflatex"));
        String param = TexPrintParameter.conf("TEX_Parameter", "-interaction=nonstopmode -output-directory=%d %f");
        boolean mitDatei = false;
        for (String p : param.trim().split("\\s+")) {
            if (p.length() == 0) continue;
            if (p.contains("%f")) mitDatei = true;
            cmd.add(p.replace("%d", dir.getPath()).replace("%f", tex.getAbsolutePath()));
        }
        if (!mitDatei) cmd.add(tex.getAbsolutePath());
        StringBuilder log = new StringBuilder();
        try {
            Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
            p.getOutputStream().close();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) log.append(line).append("\n");
            }
            if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (Exception e) {
            throw new MoodleException("TeX-Compiler konnte nicht gestartet werden: " + String.join(" ", cmd) + "\n" + e.getMessage());
        }
        if (!pdf.exists())
            throw new MoodleException("PDF konnte nicht erzeugt werden: " + String.join(" ", cmd) + "\n" + log);
        return pdf;
    }
}
