package at.letto.math.einheiten;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses unit expressions: unit symbols with SI prefixes, written one after the other or with
 * "*", " " or "·" ("Vs", "N*m"), powers ("m^2", "s^-1", "m2"), and one "/" after which everything
 * is in the denominator ("Vs/Am" is V*s/(A*m)). "1" is the dimensionless unit.
 */
public class EinheitenParser {

    /** Unit symbol -> {factor to SI, dimension exponents m,kg,s,A,K,mol,cd}. */
    private static final Map<String, Object[]> EINHEITEN = new LinkedHashMap<>();
    /** SI prefixes. */
    private static final Map<String, Double> PREFIXE = new LinkedHashMap<>();
    /** Named SI units, used to name the SI unit of a dimension. */
    private static final String[] SI_NAMEN = {"m", "kg", "s", "A", "K", "mol", "cd", "Hz", "N", "Pa", "J", "W", "C", "V", "F", "Ohm", "S", "Wb", "T", "H"};

    private static void eh(String name, double f, int... d) { EINHEITEN.put(name, new Object[]{f, new PhysicalDimension(d)}); }

    static {
        eh("m", 1, 1);
        eh("g", 1e-3, 0, 1);
        eh("s", 1, 0, 0, 1);
        eh("A", 1, 0, 0, 0, 1);
        eh("K", 1, 0, 0, 0, 0, 1);
        eh("mol", 1, 0, 0, 0, 0, 0, 1);
        eh("cd", 1, 0, 0, 0, 0, 0, 0, 1);
        eh("Hz", 1, 0, 0, -1);
        eh("N", 1, 1, 1, -2);
        eh("Pa", 1, -1, 1, -2);
        eh("J", 1, 2, 1, -2);
        eh("W", 1, 2, 1, -3);
        eh("C", 1, 0, 0, 1, 1);
        eh("V", 1, 2, 1, -3, -1);
        eh("F", 1, -2, -1, 4, 2);
        eh("Ohm", 1, 2, 1, -3, -2);
        eh("\u03a9", 1, 2, 1, -3, -2);
        eh("S", 1, -2, -1, 3, 2);
        eh("Wb", 1, 2, 1, -2, -1);
        eh("T", 1, 0, 1, -2, -1);
        eh("H", 1, 2, 1, -2, -2);
        eh("min", 60, 0, 0, 1);
        eh("h", 3600, 0, 0, 1);
        eh("l", 1e-3, 3);
        eh("L", 1e-3, 3);
        eh("bar", 1e5, -1, 1, -2);
        eh("eV", 1.602176634e-19, 2, 1, -2);
        eh("rad", 1);
        String[] p = {"Y", "Z", "E", "P", "T", "G", "M", "k", "h", "da", "d", "c", "m", "u", "\u00b5", "n", "p", "f", "a"};
        double[] f = {1e24, 1e21, 1e18, 1e15, 1e12, 1e9, 1e6, 1e3, 1e2, 1e1, 1e-1, 1e-2, 1e-3, 1e-6, 1e-6, 1e-9, 1e-12, 1e-15, 1e-18};
        for (int i = 0; i < p.length; i++) PREFIXE.put(p[i], f[i]);
    }

    /** Parses a unit expression; throws a RuntimeException if it is not a valid unit. */
    public static Einheit parseSIEinheit(String text) {
        if (text == null || text.trim().isEmpty()) throw new RuntimeException("keine Einheit angegeben");
        String t = text.trim().replaceAll("\\s*([*/^])\\s*", "$1").replaceAll("\\s+", "*");
        int slash = t.indexOf('/');
        Object[] z = produkt(slash < 0 ? t : t.substring(0, slash), text);
        double f = (double) z[0];
        PhysicalDimension d = (PhysicalDimension) z[1];
        if (slash >= 0) {
            Object[] n = produkt(t.substring(slash + 1).replace('/', '*'), text);
            f /= (double) n[0];
            d = d.div((PhysicalDimension) n[1]);
        }
        return new Einheit(t, f, d);
    }

    /** Factor of a bare SI prefix ("k" gives 1000), null if the text is no prefix. */
    public static Double getPrefixFaktor(String text) {
        return PREFIXE.get(text);
    }

    /** Name of the SI unit of a dimension: a named unit, a quotient or product of two, or the base units. */
    static String siName(PhysicalDimension dim) {
        if (dim.isDimensionslos()) return Einheit.EINS;
        for (String n : SI_NAMEN) if (dim(n).equals(dim)) return n;
        String basis = dim.toString();
        int faktoren = 0;
        for (int i = 0; i < PhysicalDimension.BASIS.length; i++) if (dim.getExponent(i) != 0) faktoren++;
        if (faktoren <= 2) return basis;
        for (String a : SI_NAMEN) for (String b : SI_NAMEN) if (dim(a).div(dim(b)).equals(dim)) return a + "/" + b;
        for (String a : SI_NAMEN) for (String b : SI_NAMEN) if (dim(a).mul(dim(b)).equals(dim)) return a + "*" + b;
        return basis;
    }

    private static PhysicalDimension dim(String n) {
        return n.equals("kg") ? new PhysicalDimension(0, 1) : (PhysicalDimension) EINHEITEN.get(n)[1];
    }

    /** Factor and dimension of a product of units. */
    private static Object[] produkt(String s, String orig) {
        s = s.trim();
        if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1).trim();
        List<Object[]> teile = new ArrayList<>();
        if (s.equals(Einheit.EINS)) return new Object[]{1.0, new PhysicalDimension()};
        if (!match(s, 0, teile)) throw new RuntimeException("Einheit " + orig + " ist unbekannt");
        double f = 1;
        PhysicalDimension d = new PhysicalDimension();
        for (Object[] t : teile) {
            int e = (int) t[2];
            f *= Math.pow((double) t[0], e);
            d = d.mul(((PhysicalDimension) t[1]).pow(e));
        }
        return new Object[]{f, d};
    }

    /** Splits s from pos into prefixed unit symbols with exponents; longest symbols are tried first. */
    private static boolean match(String s, int pos, List<Object[]> out) {
        while (pos < s.length() && "* \u00b7".indexOf(s.charAt(pos)) >= 0) pos++;
        if (pos >= s.length()) return !out.isEmpty();
        List<String[]> kandidaten = new ArrayList<>();
        for (String u : EINHEITEN.keySet()) {
            if (s.startsWith(u, pos)) kandidaten.add(new String[]{"", u});
            for (String p : PREFIXE.keySet())
                if (s.startsWith(p + u, pos)) kandidaten.add(new String[]{p, u});
        }
        kandidaten.sort((a, b) -> (b[0].length() + b[1].length()) - (a[0].length() + a[1].length()));
        for (String[] k : kandidaten) {
            int p = pos + k[0].length() + k[1].length();
            int e = 1;
            int q = p;
            if (q < s.length() && s.charAt(q) == '^') q++;
            int start = q;
            if (q < s.length() && s.charAt(q) == '-') q++;
            while (q < s.length() && Character.isDigit(s.charAt(q))) q++;
            if (q > start && !(q == start + 1 && s.charAt(start) == '-')) {
                e = Integer.parseInt(s.substring(start, q));
                p = q;
            } else if (q < s.length() && (s.charAt(q) == '\u00b2' || s.charAt(q) == '\u00b3')) {
                e = s.charAt(q) == '\u00b2' ? 2 : 3;
                p = q + 1;
            }
            Object[] eh = EINHEITEN.get(k[1]);
            double f = (double) eh[0] * (k[0].isEmpty() ? 1.0 : PREFIXE.get(k[0]));
            out.add(new Object[]{f, eh[1], e});
            if (match(s, p, out)) return true;
            out.remove(out.size() - 1);
        }
        return false;
    }
}
