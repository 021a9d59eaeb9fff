/*
 * Converts between plain text and XML/HTML text. StringToXML replaces the five markup characters
 * with named entities. XMLToString looks for '&' ... ';' sequences and passes each name to entity,
 * which resolves the five named entities and decimal or hexadecimal character references; any
 * other text is copied unchanged.
 */
package at.letto.tools.html;

/** Conversion between plain text and XML/HTML text. */
public class HTMLtool {

    /** Escapes the characters that are special in XML/HTML. */
    public static String StringToXML(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Decodes the entities &lt; &gt; &amp; &quot; &apos; and numeric ones (&#65; &#x41;). */
    public static String XMLToString(String s) {
        // Text without '&' has nothing to decode, so the same string is returned uncopied.
        if (s == null || s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            // The ';' must come within 10 characters of the '&': "&amp;" (end - i = 4) is decoded,
            // but a lone '&' with a distant ';' is copied as is.
            if (end > i && end - i <= 10) {
                String e = s.substring(i + 1, end);
                String r = entity(e);
                if (r != null) {
                    sb.append(r);
                    i = end + 1;
                    continue;
                }
            }
            // An unknown entity such as "&foo;" keeps its '&', and scanning resumes at the next
            // character.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String entity(String e) {
        switch (e) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
        }
        try {
            // "#x41" parses as hex 41 = 65, which gives "A". Code points above 0xFFFF become a
            // surrogate pair.
            if (e.startsWith("#x") || e.startsWith("#X")) return new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            if (e.startsWith("#")) return new String(Character.toChars(Integer.parseInt(e.substring(1))));
        } catch (IllegalArgumentException ex) { }
        return null;
    }
}
