/*
 * Text result that is never null, since null becomes empty. toString quotes it for the parser,
 * while the unquoted variants give the raw text; the base equals compares that raw text.
 */
package at.letto.math.calculate;

import at.letto.math.einheiten.ZielEinheit;

/** A text result; toString() gives it in quotes. */
public class CalcString extends CalcErgebnis {

    private static final long serialVersionUID = 1L;

    private final String text;

    public CalcString(String text) { this.text = text == null ? "" : text; }

    @Override
    public String toString() { return "\"" + text + "\""; }

    @Override
    public String toStringUnquoted() { return text; }

    @Override
    public String toStringUnquoted(ZielEinheit ze) { return text; }
}
