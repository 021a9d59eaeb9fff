package at.letto.math.einheiten;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;

/** Number of significant digits a value is printed with. */
public class PrintPrecision implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int stellen;

    /** Four significant digits. */
    public PrintPrecision() { this(4); }

    public PrintPrecision(int stellen) { this.stellen = stellen; }

    public int getStellen() { return stellen; }

    /** The value rounded to the significant digits, without trailing zeros ("158", "0.001234", "1.5E+12"). */
    public String format(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return Double.toString(d);
        if (d == 0) return "0";
        BigDecimal b = new BigDecimal(d).round(new MathContext(stellen)).stripTrailingZeros();
        int exp = b.precision() - b.scale() - 1;
        return (exp < -6 || exp > 12) ? b.toString() : b.toPlainString();
    }
}
