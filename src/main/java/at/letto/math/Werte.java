package at.letto.math;

/** Number texts. */
public class Werte {

    /** The number of the text ("1000", "1e-3", "0,5"); 0 if it is none. */
    public static double parseWert(String text) {
        if (text == null) return 0;
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Short text of a number that parseWert reads back: "1000", "0.001", "1.0E-9". */
    public static String doubleToString(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return Double.toString(d);
    }
}
