package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;

/** A real number with a unit, such as 316 mV. */
public class CalcDoubleEinheit extends CalcPhysical {

    private static final long serialVersionUID = 1L;

    private final double wert;

    public CalcDoubleEinheit(double wert, Einheit einheit) {
        super(einheit);
        this.wert = wert;
    }

    /** Value in its own unit. */
    public double getWert() { return wert; }

    @Override
    public double getSIre() { return wert * einheit.getFaktor(); }

    @Override
    public String toString() { return Double.toString(wert) + einheit; }
}
