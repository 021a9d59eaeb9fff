package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.calculate.params.CalcParams;

import java.io.Serializable;

/**
 * Tolerance an answer is compared with: relative (default 1 %) or absolute in SI.
 * Text form: "0.01" (relative), "1%" (relative) or a value with unit such as "0.1V" (absolute).
 */
public class CalcToleranz implements Serializable {

    private static final long serialVersionUID = 1L;

    private double relativ = 0.01;
    private double absolut = 0;

    /** 1 % relative. */
    public CalcToleranz() {}

    public CalcToleranz(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return;
        if (t.endsWith("%")) {
            relativ = Double.parseDouble(t.substring(0, t.length() - 1).trim()) / 100;
            return;
        }
        CalcErgebnis e = CalcErgebnis.parse(t, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
        if (e instanceof CalcPhysical) {
            relativ = 0;
            absolut = Math.abs(e.toDouble());
        } else relativ = Math.abs(e.toDouble());
    }

    public double getRelativ() { return relativ; }
    public double getAbsolut() { return absolut; }

    /** Is the deviation within the tolerance of the expected absolute value? */
    public boolean isInnerhalb(double abweichung, double soll) {
        return abweichung <= Math.max(absolut, relativ * Math.abs(soll)) + 1e-300;
    }

    @Override
    public String toString() { return absolut > 0 ? Double.toString(absolut) : relativ * 100 + "%"; }
}
