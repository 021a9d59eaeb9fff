/*
 * Exact whole number that Calculate combines with fractions without rounding. A negative value
 * ranks as a signed operand (3), so it gets brackets inside formulas.
 */
package at.letto.math.calculate;

/** A whole number. */
public class CalcLong extends CalcNumerical {

    private static final long serialVersionUID = 1L;

    private final long wert;

    public CalcLong(long wert) { this.wert = wert; }

    public long getWert() { return wert; }

    @Override
    public double getSIre() { return wert; }

    @Override
    public String toString() { return Long.toString(wert); }

    @Override
    int getPrecedence() { return wert < 0 ? 3 : 5; }
}
