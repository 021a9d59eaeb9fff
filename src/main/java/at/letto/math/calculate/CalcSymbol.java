/*
 * Holds an expression with unresolved variables as a postfix list of CalcCalcable elements.
 * Calculate builds it when an operand or function argument is symbolic, and insertVars evaluates
 * the list again once more values are known. Both the text and the precedence come from
 * Calculate's infix conversion of the same list.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;

import java.io.Serializable;
import java.util.Vector;

/** A symbolic expression that still contains unknown variables, kept as parsed (postfix) elements. */
public class CalcSymbol extends CalcErgebnis {

    private static final long serialVersionUID = 1L;

    /** Result of the unit check of a result against its target unit. */
    public static class EinheitsCheck implements Serializable {

        private static final long serialVersionUID = 1L;

        public enum Result { OK, FALSCH, UNBEKANNT }

        private final Result result;
        private final String msg;

        public EinheitsCheck(Result result, String msg) {
            this.result = result;
            this.msg = msg;
        }

        public Result getResult() { return result; }
        public String getMsg() { return msg; }
    }

    private final Vector<CalcCalcable> elemente;

    public CalcSymbol(Vector<CalcCalcable> elemente) { this.elemente = elemente; }

    public Vector<CalcCalcable> getElemente() { return elemente; }

    @Override
    public String toString() { return Calculate.toInfix(elemente); }

    @Override
    public boolean containsVar(String name) {
        for (CalcCalcable c : elemente) {
            if (c.getTyp() == CalcCalcable.TYP.VAR && c.getName().equals(name)) return true;
            // A ZAHL element can hold a vector or matrix that itself contains symbols, so its own
            // containsVar is asked too.
            if (c.getTyp() == CalcCalcable.TYP.ZAHL && c.getWert().containsVar(name)) return true;
        }
        return false;
    }

    @Override
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
        // Evaluates non-strictly: variables still missing from vars stay symbolic instead of
        // raising an error.
        return Calculate.evaluate(elemente, vars, cp, false);
    }

    @Override
    int getPrecedence() { return Calculate.precedence(elemente); }
}
