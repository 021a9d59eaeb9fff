package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;

/**
 * Base of every calculation result: numbers (with or without unit), texts, errors, vectors,
 * matrices and symbolic expressions. toString() gives a text the parser reads back.
 */
public abstract class CalcErgebnis implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Target unit the result was calculated for, null if none was set. */
    protected ZielEinheit zielEinheit = null;

    /** Parses and evaluates a text such as "1.5", "2k", "316mV" or "a*b". */
    public static CalcErgebnis parse(String text, CalcParams cp) {
        return ParserCache.getCache().calculate(text, null, cp);
    }

    @Override
    public abstract String toString();

    /** As toString(), texts without quotes. */
    public String toStringUnquoted() { return toString(); }

    /** The value in the target unit and format. */
    public String toString(ZielEinheit ze) { return toString(); }

    /** As toString(ZielEinheit), texts without quotes. */
    public String toStringUnquoted(ZielEinheit ze) { return toString(ze); }

    /** The value rounded to the given precision. */
    public String toString(PrintPrecision pp) { return toString(); }

    /** Inserts the values of the variables and evaluates as far as possible. */
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) { return this; }

    /** Simplifies the result with the variables. */
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) { return insertVars(vars, cp); }

    /** SI value of a number; other results throw. */
    public double toDouble() { throw new RuntimeException(this + " ist kein Zahlenwert"); }

    /** Complex SI value of a number; other results throw. */
    public CalcComplex toComplex() { throw new RuntimeException(this + " ist kein Zahlenwert"); }

    /** A plain value without unresolved symbols. */
    public boolean isNumeric() { return false; }

    /** Does the result refer to the variable? */
    public boolean containsVar(String name) { return false; }

    public CalcErgebnis setZielEinheit(ZielEinheit ze) {
        this.zielEinheit = ze;
        return this;
    }

    public ZielEinheit getZielEinheit() { return zielEinheit; }

    /** This result times another one. */
    public CalcErgebnis mul(CalcParams cp, CalcErgebnis faktor) {
        return Calculate.rechne("*", this, faktor, cp);
    }

    /** Has the result the dimension of the unit (for example "V" or "Ohm")? */
    public boolean equalsEinheitDimension(String einheit) { return false; }

    public RechenEinheit getRechenEinheit() { return new RechenEinheitNumeric(null); }

    /** Compares with an expected result; numbers within the tolerance and with the same dimension. */
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis other, CalcToleranz tol) {
        return other != null && toStringUnquoted().trim().equals(other.toStringUnquoted().trim())
                ? CalcBewertung.EQUAL_WITH_EH.Equal : CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }

    /** Precedence of the text as an operand: 5 atom, 4 power, 3 sign, 2 product, 1 sum. */
    int getPrecedence() { return 5; }
}
