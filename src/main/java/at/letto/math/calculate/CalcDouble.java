/*
 * Wraps a plain double that is its own SI value.
 */
package at.letto.math.calculate;

/** A real number. */
public class CalcDouble extends CalcNumerical {

    private static final long serialVersionUID = 1L;

    private final double wert;

    public CalcDouble(double wert) { this.wert = wert; }

    @Override
    public double getSIre() { return wert; }

    @Override
    public String toString() { return Double.toString(wert); }

    /**
     * A negative value prints with a leading minus, so it ranks as a signed operand (3) and gets
     * brackets where a sign may not stand.
     */
    @Override
    int getPrecedence() { return wert < 0 ? 3 : 5; }
}
