package at.letto.math.einheiten;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.params.CalcParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Target unit and format of an answer. The text is a list separated by "," or ";" of: a unit
 * (a leading "=" is ignored), a MODE name (FLOAT, HEX, ...), a COMPLEXMODE name (POLAR, ...),
 * "FORCE" (exact, case-sensitive comparison) and "~regex" (search pattern the result text must match).
 * An empty text means no unit.
 */
public class ZielEinheit implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How the result must look. */
    public enum MODE { NORMAL, FLOAT, EINHEIT, COLOR, BIN, IP, LONG, HEX, RATIONAL }

    /** Writing of complex results: a+b*i, r∠φ° or r*e^(i*φ). */
    public enum COMPLEXMODE { KARTESISCH, POLAR, EXP }

    /** How far a calculation is evaluated: fully numeric, as far as Maxima would, or not at all. */
    public enum OPTMODE { FULL, NUMERIC, MAXIMA, NONE }

    /** FORCE: exact, case-sensitive comparison. */
    public enum FORCEMODE { NORMAL, FORCE }

    private final String text;
    private Einheit einheit = null;
    private MODE mode = MODE.NORMAL;
    private COMPLEXMODE complexmode = COMPLEXMODE.KARTESISCH;
    private FORCEMODE force = FORCEMODE.NORMAL;
    private String suchmuster = null;
    private List<LettoDatasetDefinition> datasets = new ArrayList<>();

    /** No unit; the result is shown as it is. */
    public ZielEinheit() {
        this.text = "";
    }

    /** Parses the target text; throws a RuntimeException on an unknown unit. */
    public ZielEinheit(String text) {
        this.text = text == null ? "" : text.trim();
        for (String teil : this.text.split("[,;]")) {
            String t = teil.trim();
            if (t.isEmpty()) continue;
            if (t.startsWith("~")) { suchmuster = t.substring(1); continue; }
            if (t.equals("FORCE")) { force = FORCEMODE.FORCE; continue; }
            MODE m = find(MODE.values(), t);
            if (m != null) { mode = m; continue; }
            COMPLEXMODE c = find(COMPLEXMODE.values(), t);
            if (c != null) { complexmode = c; continue; }
            if (t.startsWith("=")) t = t.substring(1).trim();
            if (t.isEmpty() || t.equals(Einheit.EINS)) continue;
            einheit = Einheit.parseEinheit(t);
        }
    }

    public ZielEinheit(String text, List<LettoDatasetDefinition> datasets) {
        this(text);
        addDatasets(datasets);
    }

    private static <E extends Enum<E>> E find(E[] values, String name) {
        for (E e : values) if (e.name().equals(name)) return e;
        return null;
    }

    public Einheit getEinheit() { return einheit; }
    public MODE getMode() { return mode; }
    public COMPLEXMODE getComplexmode() { return complexmode; }
    public FORCEMODE getForce() { return force; }
    public String getSuchmuster() { return suchmuster; }
    public List<LettoDatasetDefinition> getDatasets() { return datasets; }

    /** Results are always calculated numerically. */
    public OPTMODE getOptmodeLoesung() { return OPTMODE.NUMERIC; }

    public boolean isSuchMuster() { return suchmuster != null && !suchmuster.isEmpty(); }

    /** Does the text (a result or a pupil's input) match the search pattern? */
    public boolean testSchuelereingabeSuchmuster(String eingabe) {
        if (!isSuchMuster()) return true;
        return eingabe != null && Pattern.compile(suchmuster).matcher(eingabe.trim()).matches();
    }

    /** A copy of the dataset values for the calculation of a result. */
    public VarHash getVars(VarHash ds) {
        VarHash v = new VarHash();
        v.addHashtableCalcErgebnis(ds);
        return v;
    }

    public void addDatasets(List<LettoDatasetDefinition> list) {
        if (list == null) return;
        for (LettoDatasetDefinition d : list) if (!datasets.contains(d)) datasets.add(d);
    }

    /** Is the dimension of the result the one of the target unit? */
    public CalcSymbol.EinheitsCheck checkEinheit(CalcErgebnis erg, CalcParams cp) {
        if (einheit == null) return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.Result.OK, "");
        if (!(erg instanceof CalcNumerical))
            return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.Result.UNBEKANNT, "Die Einheit von " + erg + " kann nicht geprüft werden!");
        Einheit e = ((CalcNumerical) erg).getEinheit();
        PhysicalDimension d = e == null ? new PhysicalDimension() : e.getDimension();
        if (d.equals(einheit.getDimension())) return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.Result.OK, "");
        return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.Result.FALSCH,
                "Die Einheit des Ergebnisses " + erg + " passt nicht zur Zieleinheit " + einheit + "!");
    }

    @Override
    public String toString() { return text; }
}
