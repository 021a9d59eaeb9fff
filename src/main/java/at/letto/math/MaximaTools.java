package at.letto.math;

import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.Calculate;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for Maxima code. */
public class MaximaTools {

    /** %name of a physical constant. */
    private static final Pattern KONSTANTE = Pattern.compile("%([A-Za-z][A-Za-z0-9_]*)");
    /** A number with a unit written directly after it ("230V", "2.2kOhm", "3m/s"). */
    private static final Pattern ZAHL_EINHEIT = Pattern.compile(
            "(?<![\\w%.])(\\d+\\.?\\d*(?:[eE][+-]?\\d+)?)([\\p{L}\u00b5\u03a9][\\p{L}\\d/*^\u00b5\u03a9]*)");

    /**
     * Replaces units written after numbers and %constants, which Maxima does not know, by plain
     * identifiers ("230V" becomes "230*EH_V", "%c0" becomes "K_c0") and puts each identifier with
     * its value (1 in the unit, or the value of the constant) into collected.
     */
    public static String maximaReplaceEinheitenUndKonstante(String code, VarHash collected) {
        if (code == null) return null;
        VarHash konstanten = Calculate.getConstants(Calculate.CONST.PHYSIC);
        StringBuffer sb = new StringBuffer();
        Matcher m = KONSTANTE.matcher(code);
        while (m.find()) {
            String name = m.group(1);
            if (konstanten.containsKey(name)) {
                collected.put("K_" + name, konstanten.get(name));
                m.appendReplacement(sb, Matcher.quoteReplacement("K_" + name));
            } else m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(sb);
        code = sb.toString();

        sb = new StringBuffer();
        m = ZAHL_EINHEIT.matcher(code);
        while (m.find()) {
            String lauf = m.group(2);
            String ersatz = m.group();
            for (int k = lauf.length(); k > 0; k--) {
                String t = lauf.substring(0, k);
                if (!Character.isLetterOrDigit(t.charAt(k - 1))) continue;
                if (k < lauf.length() && Character.isLetter(lauf.charAt(k))) continue;
                try {
                    Einheit e = EinheitenParser.parseSIEinheit(t);
                    String id = "EH_" + t.replace("/", "_p_").replace("*", "_").replace("^-", "_hm").replace("^", "_h")
                            .replace("\u03a9", "Ohm").replace("\u00b5", "u");
                    collected.put(id, new CalcDoubleEinheit(1, e));
                    ersatz = m.group(1) + "*" + id + lauf.substring(k);
                    break;
                } catch (RuntimeException ex) {
                    // shorter text next
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(ersatz));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
