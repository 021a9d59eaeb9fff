/*
 * Base of all number results. Subclasses supply the SI real part, the imaginary part if complex,
 * and an optional unit. From these this class derives the dimension, the double and complex views,
 * the formatting and the tolerance comparison. All arithmetic in Calculate works on the SI values
 * returned here.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;

/** A number, possibly complex, possibly with a unit. */
public abstract class CalcNumerical extends CalcErgebnis {

    private static final long serialVersionUID = 1L;

    /** Real part in SI. */
    public abstract double getSIre();

    /** Imaginary part in SI. */
    public double getSIim() { return 0; }

    /** Unit of the value, null for a plain number. */
    public Einheit getEinheit() { return null; }

    public PhysicalDimension getDimension() {
        // A plain number gets a new, empty dimension object.
        return getEinheit() == null ? new PhysicalDimension() : getEinheit().getDimension();
    }

    @Override
    public boolean isNumeric() { return true; }

    @Override
    public double toDouble() { return getSIre(); }

    @Override
    public CalcComplex toComplex() { return new CalcComplex(getSIre(), getSIim()); }

    @Override
    public RechenEinheit getRechenEinheit() { return new RechenEinheitNumeric(getEinheit()); }

    @Override
    public boolean equalsEinheitDimension(String einheit) {
        // Blank text or Einheit.EINS means no unit, so a plain number matches it. Any other text
        // is parsed as a unit.
        PhysicalDimension d = einheit == null || einheit.trim().isEmpty() || einheit.trim().equals(Einheit.EINS)
                ? new PhysicalDimension() : Einheit.parseEinheit(einheit).getDimension();
        return getDimension().equals(d);
    }

    @Override
    public String toString(ZielEinheit ze) { return Calculate.format(this, ze, new PrintPrecision(12)); }

    @Override
    public String toString(PrintPrecision pp) {
        // Divides the SI values by the unit factor to print the value in its own unit. For
        // example, SI 0.5 with a unit of factor 0.001 prints 500 followed by that unit.
        double f = getEinheit() == null ? 1 : getEinheit().getFaktor();
        String eh = getEinheit() == null ? "" : " " + getEinheit();
        return Calculate.formatComplex(getSIre() / f, getSIim() / f, ZielEinheit.COMPLEXMODE.KARTESISCH, pp) + eh;
    }

    @Override
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis other, CalcToleranz tol) {
        if (!(other instanceof CalcNumerical)) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        CalcNumerical o = (CalcNumerical) other;
        if (tol == null) tol = new CalcToleranz();
        // The deviation is the distance of the two values in the complex plane, measured against
        // the magnitude of the expected value other. For example, 1.005 against 1.0 with 1 % gives
        // 0.005 <= 0.01, which is inside the tolerance.
        double d = Math.hypot(getSIre() - o.getSIre(), getSIim() - o.getSIim());
        double soll = Math.hypot(o.getSIre(), o.getSIim());
        if (!tol.isInnerhalb(d, soll)) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        return getDimension().equals(o.getDimension()) ? CalcBewertung.EQUAL_WITH_EH.Equal : CalcBewertung.EQUAL_WITH_EH.EinheitFalsch;
    }
}
