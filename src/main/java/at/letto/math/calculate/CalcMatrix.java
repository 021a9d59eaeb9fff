/*
 * Keeps a matrix as a list of row vectors. Printing, the numeric test, the variable search and
 * variable insertion all go row by row through CalcVector.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;

import java.util.ArrayList;
import java.util.List;

/** A matrix, written matrix([a,b],[c,d]) as in Maxima. */
public class CalcMatrix extends CalcErgebnis {

    private static final long serialVersionUID = 1L;

    private final List<CalcVector> zeilen;

    public CalcMatrix(List<CalcVector> zeilen) { this.zeilen = zeilen; }

    public List<CalcVector> getZeilen() { return zeilen; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("matrix(");
        // Rows are joined by commas without spaces, e.g. matrix([1,2],[3,4]).
        for (int i = 0; i < zeilen.size(); i++) sb.append(i > 0 ? "," : "").append(zeilen.get(i));
        return sb.append(")").toString();
    }

    @Override
    public boolean isNumeric() {
        // A matrix without rows counts as numeric.
        for (CalcVector v : zeilen) if (!v.isNumeric()) return false;
        return true;
    }

    @Override
    public boolean containsVar(String name) {
        for (CalcVector v : zeilen) if (v.containsVar(name)) return true;
        return false;
    }

    @Override
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
        List<CalcVector> r = new ArrayList<>();
        // The cast relies on each row's insertVars returning a vector, as CalcVector.insertVars
        // does. A new matrix is built, so this one is not changed.
        for (CalcVector v : zeilen) r.add((CalcVector) v.insertVars(vars, cp));
        return new CalcMatrix(r);
    }
}
