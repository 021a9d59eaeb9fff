package at.letto.tools.tex;

import at.letto.globalinterfaces.LettoUser;
import at.letto.tools.LicenseKey;
import at.letto.tools.html.HTMLMODE;

import daten.moodle.MoodleException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** TeX helpers: print modes, escaping of plain text, and writing and compiling printouts. */
public class Tex {

    /** What a printout shows besides the question. */
    public enum PRINTMODE {
        /** the question only */
        PRINTFRAGE,
        /** the question with the correct results */
        PRINTERGEBNIS,
        /** the question with the student's answers, marked right or wrong */
        PRINTANTWORT,
        /** the student's answers and the correct results */
        PRINTANTWORTERGEBNIS,
        /** inspection: the student's answers, marked right or wrong */
        PRINTEINSICHTNAHME,
        /** teacher information: results, settings and calculations */
        PRINTINFO;

        /** The student's answers are printed. */
        public boolean antwort() {
            return this == PRINTANTWORT || this == PRINTANTWORTERGEBNIS || this == PRINTEINSICHTNAHME;
        }

        /** The correct results are printed. */
        public boolean ergebnis() {
            return this == PRINTERGEBNIS || this == PRINTANTWORTERGEBNIS || this == PRINTINFO;
        }

        /** The calculations (Maxima code) are printed. */
        public boolean formel() {
            return this == PRINTINFO;
        }

        /** The output mode for texts rendered from HTML. */
        public HTMLMODE getHTMLMODE() {
            return HTMLMODE.TEXA;
        }
    }

    /** A horizontal gap of mm millimetres. */
    public static String skip(int mm) {
        return "\\hspace{" + mm + "mm}";
    }

    /** Plain text with the TeX special characters escaped; null gives an empty text. */
    public static String stringToTex(String s) {
        return stringToTex(s, true);
    }

    /**
     * Plain text with the TeX special characters escaped.
     * @param zeilen true keeps the line feeds, false turns them into spaces (for titles)
     */
    public static String stringToTex(String s, boolean zeilen) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\textbackslash{}"); break;
                case '{':  sb.append("\\{"); break;
                case '}':  sb.append("\\}"); break;
                case '$':  sb.append("\\$"); break;
                case '&':  sb.append("\\&"); break;
                case '#':  sb.append("\\#"); break;
                case '%':  sb.append("\\%"); break;
                case '_':  sb.append("\\_"); break;
                case '^':  sb.append("\\textasciicircum{}"); break;
                case '~':  sb.append("\\textasciitilde{}"); break;
                case '<':  sb.append("\\textless{}"); break;
                case '>':  sb.append("\\textgreater{}"); break;
                case '|':  sb.append("\\textbar{}"); break;
                case '\r': break;
                case '\n': sb.append(zeilen ? "\n" : " "); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Writes the printout of doc as the TeX document fileBase.tex. */
    public static void generateTex(TexPrintable doc, String fileBase, TexPrintMode mode, LicenseKey licence, LettoUser user) {
        TexPrintContext context = new TexPrintContext(doc, null, mode, licence, user);
        context.setFilename(fileBase);
        writeTex(doc, context);
    }

    /** Writes and compiles the printout of doc and returns the path of the PDF. */
    public static String generatePDF(TexPrintable doc, String userName, TexPrintMode mode, LicenseKey licence, LettoUser user) {
        TexPrintContext context = new TexPrintContext(doc, userName, mode, licence, user);
        writeTex(doc, context);
        return context.compileTex().getPath();
    }

    private static void writeTex(TexPrintable doc, TexPrintContext context) {
        TexPrintParameter pp = context.getPp();
        StringBuilder sb = new StringBuilder();
        sb.append(pp.DocInitTest);
        for (String s : pp.moodle_sty) sb.append(s).append("\n");
        sb.append(pp.DocStartTest);
        sb.append(doc.toTEX(context)).append("\n");
        sb.append(pp.DocEnd);
        File f = new File(context.getFilename() + ".tex");
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        } catch (IOException e) {
            throw new MoodleException("Die Datei " + f.getPath() + " konnte nicht geschrieben werden: " + e.getMessage());
        }
    }
}
