package at.letto.math.html;

import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.html.HTMLMODE;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A question text in HTML with the placeholders {var} and {var,unit} ("{U,mV}", "{U,=mV}"),
 * rendered with the values of the variables in an output format.
 */
public class HTMLmain {

    /** {name} or {name,unit}, not after a letter, "_", "^" or "}" (TeX such as a_{b}). */
    private static final Pattern VARIABLE = Pattern.compile("(?<![\\p{L}_^}])\\{([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:,\\s*([^{}]*))?\\}");

    private final String html;
    private final HTMLParser.HTMLPARSEMODE mode;

    public HTMLmain(String html, HTMLParser.HTMLPARSEMODE mode) {
        this.html = html == null ? "" : html;
        this.mode = mode;
    }

    /**
     * The text in the output format with the variables replaced by their values (vars may be null).
     * mitEinheit: numbers are followed by their unit. Placeholders of unknown variables stay as they are.
     */
    public String toString(HTMLMODE out, List<LettoFile> files, LettoQuestion q, VarHash vars, boolean mitEinheit) {
        String text = html;
        if (vars != null) {
            Matcher m = VARIABLE.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                CalcErgebnis e = vars.get(m.group(1));
                String ersatz = m.group();
                if (e != null) ersatz = wert(e, m.group(2), mitEinheit);
                m.appendReplacement(sb, Matcher.quoteReplacement(ersatz));
            }
            m.appendTail(sb);
            text = sb.toString();
        }
        return ausgabe(text, out);
    }

    /** The text in the output format, without variables; n is not used. */
    public String toString(HTMLMODE out, List<LettoFile> files, LettoQuestion q, int n) {
        return ausgabe(html, out);
    }

    /** A value in the unit of the placeholder, rounded to four digits. */
    private static String wert(CalcErgebnis e, String einheit, boolean mitEinheit) {
        if (!(e instanceof CalcNumerical)) return e.toStringUnquoted();
        CalcNumerical n = (CalcNumerical) e;
        PrintPrecision pp = new PrintPrecision();
        Einheit eh = null;
        if (einheit != null) {
            for (String t : einheit.split(",")) {
                t = t.trim();
                if (t.startsWith("=")) t = t.substring(1).trim();
                try {
                    eh = Einheit.parseEinheit(t);
                    break;
                } catch (RuntimeException ex) {
                    // keyword or no unit
                }
            }
        }
        if (eh != null && eh.getDimension().equals(n.getDimension())) {
            ZielEinheit ze = new ZielEinheit(eh.toString());
            String z = n.toString(ze);
            String zahl = z.substring(0, z.length() - eh.toString().length());
            try {
                zahl = pp.format(Double.parseDouble(zahl));
            } catch (NumberFormatException ex) {
                // complex value stays as it is
            }
            return mitEinheit ? zahl + " " + eh : zahl;
        }
        String s = n.toString(pp);
        if (!mitEinheit && n.getEinheit() != null) s = s.substring(0, s.lastIndexOf(' '));
        return s;
    }

    /** Converts the HTML into the output format. */
    private static String ausgabe(String text, HTMLMODE out) {
        if (out == null) return text;
        switch (out) {
            case PLAINTEXT:
                return entities(text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n").replaceAll("<[^>]*>", ""));
            case TEXA:
                String t = text.replaceAll("(?i)<br\\s*/?>", "\\\\\\\\\n").replaceAll("(?i)</p>", "\n\n")
                        .replaceAll("(?is)<(b|strong)>(.*?)</\\1>", "\\\\textbf{$2}")
                        .replaceAll("(?is)<(i|em)>(.*?)</\\1>", "\\\\textit{$2}")
                        .replaceAll("<[^>]*>", "");
                t = t.replace("&lt;", "$<$").replace("&gt;", "$>$").replace("&nbsp;", "~").replace("&quot;", "\"").replace("&amp;", "&");
                return t.replaceAll("(?<!\\\\)([%&#])", "\\\\$1");
            default:
                return text;
        }
    }

    private static String entities(String s) {
        return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    @Override
    public String toString() { return html; }
}
