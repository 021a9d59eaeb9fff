/*
 * Carries an error kind and a message as an ordinary result. Calculate.rechne and function calls
 * hand such an error on unchanged instead of calculating with it.
 */
package at.letto.math.calculate;

/** A result that could not be calculated, with the reason. */
public class CalcError extends CalcErgebnis {

    private static final long serialVersionUID = 1L;

    public enum Fehler { BERECHNUNGSFEHLER, MUSTERFEHLER }

    private final Fehler fehler;
    private final String message;

    public CalcError(Fehler fehler, String message) {
        this.fehler = fehler;
        this.message = message;
    }

    public Fehler getFehler() { return fehler; }
    public String getMessage() { return message; }

    @Override
    public String toString() { return fehler + ": " + message; }
}
