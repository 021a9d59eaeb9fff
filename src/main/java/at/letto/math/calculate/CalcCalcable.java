package at.letto.math.calculate;

import java.io.Serializable;

/** One element of a parsed formula in postfix order: a number, a variable, an operator or a function. */
public class CalcCalcable implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ZAHL value, VAR variable, OP operator (+ - * / ^ and NEG), FUNC function, VEKTOR [..] with argc elements. */
    public enum TYP { ZAHL, VAR, OP, FUNC, VEKTOR }

    private final TYP typ;
    private final String name;
    private final CalcErgebnis wert;
    private final int argc;

    private CalcCalcable(TYP typ, String name, CalcErgebnis wert, int argc) {
        this.typ = typ;
        this.name = name;
        this.wert = wert;
        this.argc = argc;
    }

    public static CalcCalcable zahl(CalcErgebnis wert) { return new CalcCalcable(TYP.ZAHL, null, wert, 0); }
    public static CalcCalcable var(String name) { return new CalcCalcable(TYP.VAR, name, null, 0); }
    public static CalcCalcable op(String op) { return new CalcCalcable(TYP.OP, op, null, op.equals("NEG") ? 1 : 2); }
    public static CalcCalcable func(String name, int argc) { return new CalcCalcable(TYP.FUNC, name, null, argc); }
    public static CalcCalcable vektor(int argc) { return new CalcCalcable(TYP.VEKTOR, "[", null, argc); }

    public TYP getTyp() { return typ; }
    public String getName() { return name; }
    public CalcErgebnis getWert() { return wert; }
    public int getArgc() { return argc; }

    @Override
    public String toString() { return typ == TYP.ZAHL ? wert.toString() : name; }
}
