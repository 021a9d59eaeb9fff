/*
 * Holds a list of results of any kind. Text, the numeric test, the variable search and variable
 * insertion all delegate element by element.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;

import java.util.ArrayList;
import java.util.List;

/** A vector [a,b,c]. */
public class CalcVector extends CalcErgebnis {

    private static final long serialVersionUID = 1L;

    private final List<CalcErgebnis> werte;

    public CalcVector(List<CalcErgebnis> werte) { this.werte = werte; }

    public List<CalcErgebnis> getWerte() { return werte; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        // Written as [a,b,c] without spaces; each element's text comes from its own toString.
        for (int i = 0; i < werte.size(); i++) sb.append(i > 0 ? "," : "").append(werte.get(i));
        return sb.append("]").toString();
    }

    @Override
    public boolean isNumeric() {
        // An empty vector counts as numeric, and one symbolic element makes the whole vector
        // non-numeric.
        for (CalcErgebnis e : werte) if (!e.isNumeric()) return false;
        return true;
    }

    @Override
    public boolean containsVar(String name) {
        for (CalcErgebnis e : werte) if (e.containsVar(name)) return true;
        return false;
    }

    @Override
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
        List<CalcErgebnis> r = new ArrayList<>();
        // Builds a new list, so this vector's own elements are left in place.
        for (CalcErgebnis e : werte) r.add(e.insertVars(vars, cp));
        return new CalcVector(r);
    }
}
