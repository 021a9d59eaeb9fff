package at.letto.math;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Variables of a calculation: name -> value. toString() writes "name=value;name=value", which
 * VarHash(String) reads back.
 */
public class VarHash extends LinkedHashMap<String, CalcErgebnis> {

    private static final long serialVersionUID = 1L;

    public VarHash() {}

    /** Reads the text written by toString(); "" gives an empty hash. Values that cannot be parsed are kept as text. */
    public VarHash(String text) {
        if (text == null) return;
        for (String teil : teile(text)) {
            int p = teil.indexOf('=');
            if (p <= 0) continue;
            String name = teil.substring(0, p).trim(), wert = teil.substring(p + 1).trim();
            CalcErgebnis e;
            try {
                e = ParserCache.getCache().calculate(wert, null, new CalcParams(ZielEinheit.OPTMODE.NONE));
            } catch (RuntimeException ex) {
                e = new CalcString(wert);
            }
            put(name, e);
        }
    }

    /** Splits at ";" outside of quotes. */
    private static List<String> teile(String text) {
        List<String> ret = new ArrayList<>();
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') quote = !quote;
            else if (c == ';' && !quote) {
                ret.add(text.substring(start, i));
                start = i + 1;
            }
        }
        ret.add(text.substring(start));
        return ret;
    }

    /** The value, null if the name is unknown. */
    public CalcErgebnis getErgebnis(String name) { return get(name); }

    /** Copies the entry name of src into this hash. */
    public void putGet(VarHash src, String name) {
        if (src != null && src.containsKey(name)) put(name, src.get(name));
    }

    /** Copies all entries; existing names are overwritten. null is ignored. */
    public void addHashtableCalcErgebnis(VarHash other) {
        if (other != null) putAll(other);
    }

    /** Stores under name the value of expr with the known variables inserted, evaluated as cp says. */
    public void putInsertVars(String name, CalcErgebnis expr, VarHash known, CalcParams cp) {
        if (expr != null) put(name, expr.insertVars(known, cp));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String k : keySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(k).append('=').append(get(k));
        }
        return sb.toString();
    }
}
