package at.letto.math;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A calculation session for the Maxima field of a question: with PARSER.MAXIMA on the Maxima
 * program (started when first needed, one statement after the other, each within a time limit),
 * with PARSER.INTERN on the internal parser. It keeps the transcript and the assigned variables.
 */
public class CalcMaxima {

    /** Time limit of one statement in seconds. */
    public static final int TIMEOUT = 30;

    private static final String ENDE = "__MAXIMA_ENDE__";
    private static final String EOF = "\u0000EOF";
    private static final Pattern ZUWEISUNG = Pattern.compile("^\\s*([%A-Za-z_][A-Za-z0-9_]*)\\s*:(?!=)(.*)$", Pattern.DOTALL);

    private final PARSER parser;
    private final boolean symbolic;
    private final LettoQuestion q;
    private String maximaPfad = "maxima";
    private String maximaDefs = "";
    private String configFile = null;

    private Process process = null;
    private Writer writer;
    private BlockingQueue<String> ausgabe;
    private boolean closed = false;

    private final List<MaximaLine> lines = new ArrayList<>();
    /** Assigned variables: INTERN values, MAXIMA output texts. */
    private final VarHash internVars = new VarHash();
    private final Map<String, String> maximaVars = new LinkedHashMap<>();

    public CalcMaxima(PARSER parser, boolean symbolic, LettoQuestion q) {
        this.parser = parser;
        this.symbolic = symbolic;
        this.q = q;
    }

    /** A session on Maxima at maximaPfad that loads configFile and runs maximaDefs ("i:%i$pi:%pi$") first. */
    public CalcMaxima(String maximaPfad, String maximaDefs, PARSER parser, boolean symbolic, LettoQuestion q, String configFile) {
        this(parser, symbolic, q);
        if (maximaPfad != null && !maximaPfad.trim().isEmpty()) this.maximaPfad = maximaPfad.trim();
        this.maximaDefs = maximaDefs == null ? "" : maximaDefs;
        this.configFile = configFile;
    }

    // ---------------------------------------------------------------- Maxima process

    private void start() throws MaximaTimeoutException {
        if (closed) throw new RuntimeException("Die Maxima-Sitzung ist bereits beendet");
        if (process != null) return;
        try {
            ProcessBuilder pb = new ProcessBuilder(maximaPfad, "--very-quiet");
            pb.redirectErrorStream(true);
            process = pb.start();
        } catch (IOException e) {
            throw new RuntimeException("Maxima konnte nicht gestartet werden: " + e.getMessage(), e);
        }
        writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        ausgabe = new LinkedBlockingQueue<>();
        BlockingQueue<String> queue = ausgabe;
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread t = new Thread(() -> {
            try {
                String l;
                while ((l = reader.readLine()) != null) queue.add(l);
            } catch (IOException e) {
                // process ended
            }
            queue.add(EOF);
        }, "maxima-reader");
        t.setDaemon(true);
        t.start();
        befehl("display2d:false$ linel:100000$");
        if (configFile != null && !configFile.trim().isEmpty() && new File(configFile.trim()).exists())
            zeile("load(\"" + configFile.trim().replace("\\", "/") + "\")", false);
        for (String s : statements(maximaDefs)) zeile(s, false);
    }

    /** Sends a command and returns its output lines. */
    private List<String> befehl(String cmd) throws MaximaTimeoutException {
        List<String> ret = new ArrayList<>();
        try {
            writer.write(cmd + "\nprint(\"" + ENDE + "\")$\n");
            writer.flush();
            long bis = System.currentTimeMillis() + TIMEOUT * 1000L;
            while (true) {
                String l = ausgabe.poll(Math.max(1, bis - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (l == null) {
                    close();
                    throw new MaximaTimeoutException(TIMEOUT);
                }
                if (l.equals(EOF)) {
                    close();
                    throw new RuntimeException("Maxima wurde unerwartet beendet: " + String.join(" ", ret));
                }
                if (l.trim().equals(ENDE)) return ret;
                if (!l.trim().isEmpty()) ret.add(l.trim());
            }
        } catch (IOException e) {
            close();
            throw new RuntimeException("Fehler bei der Kommunikation mit Maxima: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            close();
            throw new RuntimeException("Maxima-Berechnung unterbrochen");
        }
    }

    // ---------------------------------------------------------------- execution

    /** Splits code into statements at ";", "$" and line ends outside brackets, quotes and comments. */
    static List<String> statements(String code) {
        return statements(code, new ArrayList<>());
    }

    /** As statements(code); still gets for each statement whether "$" ends it (no output shown). */
    private static List<String> statements(String code, List<Boolean> still) {
        List<String> ret = new ArrayList<>();
        if (code == null) return ret;
        code = code.replaceAll("(?s)/\\*.*?\\*/", " ");
        StringBuilder sb = new StringBuilder();
        int tiefe = 0;
        boolean quote = false;
        for (char c : code.toCharArray()) {
            if (c == '"') quote = !quote;
            if (!quote) {
                if (c == '(' || c == '[' || c == '{') tiefe++;
                if (c == ')' || c == ']' || c == '}') tiefe--;
                if (c == ';' || c == '$' || ((c == '\n' || c == '\r') && tiefe <= 0)) {
                    if (!sb.toString().trim().isEmpty()) {
                        ret.add(sb.toString().trim());
                        still.add(c == '$');
                    }
                    sb.setLength(0);
                    continue;
                }
            }
            sb.append(c);
        }
        if (!sb.toString().trim().isEmpty()) {
            ret.add(sb.toString().trim());
            still.add(false);
        }
        return ret;
    }

    /**
     * Runs every statement of the code; returns the line of the last one that shows its output
     * (not ended by "$", as the declarations put in front of a field), null if there was none.
     */
    public MaximaLine execute(String code) throws MaximaTimeoutException {
        MaximaLine last = null;
        List<Boolean> still = new ArrayList<>();
        List<String> st = statements(code, still);
        for (int i = 0; i < st.size(); i++) {
            MaximaLine l = zeile(st.get(i), true);
            if (!still.get(i)) last = l;
        }
        return last;
    }

    /** Runs one statement; merken: record it in the transcript and its assignment in the variables. */
    private MaximaLine zeile(String st, boolean merken) throws MaximaTimeoutException {
        Matcher m = ZUWEISUNG.matcher(st);
        String name = m.matches() ? m.group(1) : null;
        MaximaLine line;
        if (parser == PARSER.MAXIMA) {
            start();
            List<String> out = befehl("errcatch(" + st + ");");
            String last = out.isEmpty() ? "" : out.get(out.size() - 1);
            if (last.startsWith("[") && last.endsWith("]") && !last.equals("[]")) {
                line = new MaximaLine(st, last.substring(1, last.length() - 1), false);
                if (merken && name != null) maximaVars.put(name, line.getOut());
            } else {
                if (last.equals("[]")) out.remove(out.size() - 1);
                line = new MaximaLine(st, out.isEmpty() ? "Fehler" : String.join(" ", out), true);
            }
        } else {
            try {
                CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CalcParams.CALCMODE.MAXIMA, null, q, true, symbolic);
                CalcErgebnis e = ParserCache.getCache().calculate(name != null ? m.group(2) : st, internVars, cp);
                if (name != null && merken) internVars.put(name, e);
                line = new MaximaLine(st, e.toString(), false);
            } catch (RuntimeException e) {
                line = new MaximaLine(st, e.getMessage(), true);
            }
        }
        if (merken || line.isError()) lines.add(line);
        return line;
    }

    /** Every variable the executed code assigned, as calculation results. */
    public VarHash getVars() {
        if (parser != PARSER.MAXIMA) {
            VarHash v = new VarHash();
            v.addHashtableCalcErgebnis(internVars);
            return v;
        }
        VarHash v = new VarHash();
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CalcParams.CALCMODE.MAXIMA, null, q, false, symbolic);
        for (Map.Entry<String, String> e : maximaVars.entrySet()) {
            try {
                v.put(e.getKey(), ParserCache.getCache().calculate(e.getValue(), null, cp));
            } catch (RuntimeException ex) {
                v.put(e.getKey(), new CalcString(e.getValue()));
            }
        }
        return v;
    }

    public boolean hasErrors() {
        for (MaximaLine l : lines) if (l.isError()) return true;
        return false;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The statements that failed with their messages, as HTML. */
    public String getErrorsHTML() {
        StringBuilder sb = new StringBuilder();
        for (MaximaLine l : lines)
            if (l.isError()) sb.append("<b>Fehler in:</b> ").append(html(l.getIn())).append("<br/>").append(html(l.getOut())).append("<br/>");
        return sb.toString();
    }

    /** The whole transcript as HTML. */
    public String getAllLinesHTML() {
        StringBuilder sb = new StringBuilder();
        for (MaximaLine l : lines) {
            sb.append("<b>(%i)</b> ").append(html(l.getIn())).append("<br/>");
            sb.append(l.isError() ? "<b>Fehler:</b> " : "<b>(%o)</b> ").append(html(l.getOut())).append("<br/>");
        }
        return sb.toString();
    }

    /**
     * TeX of a calculation script: one line per statement "name = formula", followed by the value
     * where it can be calculated with vars and the values of the lines before.
     */
    public String maximaToTex(String code, VarHash vars, LettoQuestion q) throws MaximaTimeoutException {
        StringBuilder sb = new StringBuilder();
        VarHash werte = new VarHash();
        werte.addHashtableCalcErgebnis(vars);
        for (String st : statements(code)) {
            Matcher m = ZUWEISUNG.matcher(st);
            String name = m.matches() ? m.group(1) : null;
            String expr = name != null ? m.group(2).trim() : st;
            String tex;
            if (parser == PARSER.MAXIMA) {
                start();
                List<String> out = befehl("errcatch(print(tex1('(" + expr + "))))$");
                tex = out.isEmpty() ? expr : out.get(0);
            } else {
                try {
                    tex = Calculate.toTex(ParserCache.getCache().getCalcable(expr));
                } catch (RuntimeException e) {
                    tex = "\\mathrm{" + expr.replaceAll("([%&#_{}])", "\\\\$1") + "}";
                }
            }
            String zeile = (name != null ? name + "=" : "") + tex;
            try {
                CalcErgebnis e = ParserCache.getCache().calculate(expr, werte, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
                if (name != null) werte.put(name, e);
                if (e instanceof CalcNumerical && !expr.matches("[\\d.eE+-]+")) {
                    String w = e.toString(new PrintPrecision());
                    if (((CalcNumerical) e).getEinheit() != null) {
                        int k = w.lastIndexOf(' ');
                        w = w.substring(0, k) + "\\,\\mathrm{" + w.substring(k + 1) + "}";
                    }
                    zeile += "=" + w.replace("*i", "\\,i");
                }
            } catch (RuntimeException e) {
                // no value for this line
            }
            sb.append("$").append(zeile).append("$\\par\n");
        }
        return sb.toString();
    }

    /** Ends the Maxima process; the transcript stays readable. */
    public void close() {
        closed = true;
        if (process == null) return;
        Process p = process;
        process = null;
        try {
            writer.write("quit();\n");
            writer.flush();
        } catch (IOException e) {
            // process already gone
        }
        try {
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
