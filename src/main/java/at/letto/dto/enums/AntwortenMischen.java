package at.letto.dto.enums;

/**
 * Mischen der Antworten einer (Teil-)Frage. Wird per Ordinal gespeichert; Mild, Normal und Streng
 * sind die alten Werte (vor Version 22 als Schwierigkeit verwendet), Mischen ist der Standard.
 */
public enum AntwortenMischen {
    Mild, Normal, Streng, Mischen;

    /** Kennung im XML-Export, gleich dem Ordinal. */
    public int getId() {
        return ordinal();
    }

    /** Wert zu einer Kennung (Ordinal), null bei einer unbekannten Kennung. */
    public static AntwortenMischen getType(int id) {
        if (id < 0 || id >= values().length) return null;
        return values()[id];
    }
}
