/*
 * Grading results, each tied to the name of a TeX colour. Each _Lehrer or _LEHRER constant shares
 * the colour of its plain counterpart.
 */
package at.letto.dto.enums;

/** Bewertungsergebnis einer (Teil-)Frage. */
public enum Score {
    NotScored(""),
    OK("coloroktext"),
    OK_Lehrer("coloroktext"),
    TEILWEISE_OK("colortextteilrichtig"),
    TEILWEISE_OK_Lehrer("colortextteilrichtig"),
    FALSCH("colorfalsch"),
    FALSCH_Lehrer("colorfalsch"),
    EINHEITENFEHLER("colortextteilrichtig"),
    EINHEITENFEHLER_Lehrer("colortextteilrichtig"),
    MEHRFACHANTWORT_OK("coloroktext"),
    MEHRFACHANTWORT_OK_LEHRER("coloroktext"),
    MEHRFACHANTWORT_TW_RICHTIG("colortextteilrichtig"),
    MEHRFACHANTWORT_TW_RICHTIG_LEHRER("colortextteilrichtig"),
    ANGABEFEHLER_EH("colorfalsch"),
    NichtEntschieden("");

    private final String texColor;

    Score(String texColor) {
        this.texColor = texColor;
    }

    /** Öffnet eine TeX-Gruppe in der Farbe der Bewertung; der Aufrufer schließt sie mit "}". */
    public String getScoreTexColor() {
        // NotScored and NichtEntschieden have no colour, so they open a bare group with no colour
        // command. The caller's closing "}" still matches.
        if (texColor.isEmpty()) return "{";
        // For example, FALSCH yields "{\color{colorfalsch}".
        return "{\\color{" + texColor + "}";
    }
}
