package at.letto.math.einheiten;

import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;

import java.io.Serializable;

/**
 * A physical unit: its text, the factor to the SI unit of the same dimension and the dimension.
 * "kOhm" has the factor 1000 and the dimension of Ohm.
 */
public class Einheit implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Text of the dimensionless unit. */
    public static final String EINS = "1";

    private final String name;
    private final double faktor;
    private final PhysicalDimension dimension;

    public Einheit(String name, double faktor, PhysicalDimension dimension) {
        this.name = name;
        this.faktor = faktor;
        this.dimension = dimension;
    }

    /** Parses a unit such as "kOhm", "m/s^2" or "Vs/Am"; throws a RuntimeException on an unknown unit. */
    public static Einheit parseEinheit(String text) {
        return EinheitenParser.parseSIEinheit(text);
    }

    public String getName() { return name; }
    public double getFaktor() { return faktor; }
    public PhysicalDimension getDimension() { return dimension; }

    public boolean isDimensionslos() { return dimension.isDimensionslos(); }

    /** The SI unit of the same dimension with the factor 1 (km gives m, kOhm gives Ohm). */
    public Einheit getSIGrundEinheit() {
        return siEinheit(dimension);
    }

    /** The SI unit of a dimension, named with a derived unit where one fits ("V", "m/s"). */
    public static Einheit siEinheit(PhysicalDimension dim) {
        return new Einheit(EinheitenParser.siName(dim), 1.0, dim);
    }

    public boolean equalsDimension(Einheit e) {
        return e != null && dimension.equals(e.dimension);
    }

    /** A number given in this unit as SI value: 3 in km gives 3000. A value with its own unit is taken as it is. */
    public CalcErgebnis wertToSIwert(CalcNumerical wert) {
        double f = wert.getEinheit() == null ? faktor : 1.0;
        if (wert.getSIim() != 0) return new CalcComplex(wert.getSIre() * f, wert.getSIim() * f);
        return new CalcDouble(wert.getSIre() * f);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Einheit)) return false;
        Einheit e = (Einheit) o;
        return dimension.equals(e.dimension) && Math.abs(faktor - e.faktor) <= 1e-12 * Math.abs(faktor);
    }

    @Override
    public int hashCode() { return dimension.hashCode(); }

    @Override
    public String toString() { return name; }
}
