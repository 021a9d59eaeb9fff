/*
 * Stores the real and imaginary parts in its own unit, and the SI getters multiply both by the
 * unit factor. toString brackets the complex text before the unit so that the unit applies to both
 * parts.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;

/** A complex number with a unit (an AC quantity). */
public class CalcComplexEinheit extends CalcPhysical {

    private static final long serialVersionUID = 1L;

    private final double re, im;

    public CalcComplexEinheit(double re, double im, Einheit einheit) {
        super(einheit);
        this.re = re;
        this.im = im;
    }

    @Override
    public double getSIre() { return re * einheit.getFaktor(); }

    @Override
    public double getSIim() { return im * einheit.getFaktor(); }

    @Override
    public String toString() { return "(" + Calculate.complexText(re, im) + ")" + einheit; }
}
