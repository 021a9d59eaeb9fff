package at.letto.dto.enums;

import at.letto.ServerConfiguration;

/**
 * Fragetyp. Wird per Ordinal gespeichert und als Ordinal exportiert: die Reihenfolge der
 * Konstanten darf nicht geändert werden (unused9 hält den Platz 9).
 */
public enum QuestionType {
    MoodleCalculated("calculated"),
    MoodleCalculated_Multi("calculatedmulti"),
    MoodleCalculated_Simple("calculatedsimple"),
    MoodleCloze(null),
    MoodleClozeCalc(null),
    MoodleMatching("matching"),
    MoodleMultichoice("multichoice"),
    MoodleDescription("description"),
    MoodleEssay("essay"),
    unused9(null),
    MoodleNumerical("numerical"),
    MoodleRandomsMatch(null),
    MoodleShortAnswer("shortanswer"),
    MoodleTrueFalse("truefalse");

    /** Typname im Moodle-XML-Export, null wenn der Typ dort unter seinem eigenen Namen steht. */
    private final String moodleName;

    QuestionType(String moodleName) {
        this.moodleName = moodleName;
    }

    /** Typ zu einem Ordinal, null bei einem ungültigen Ordinal. */
    public static QuestionType getType(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) return null;
        return values()[ordinal];
    }

    /**
     * Typ zu einem Typnamen aus einem XML-Export: der Name der Konstante, der Moodle-Typname
     * oder der übersetzte Name (Ressource mit dem Namen der Konstante). null, wenn unbekannt.
     */
    public static QuestionType getType(String name) {
        if (name == null) return null;
        String n = name.trim();
        for (QuestionType qt : values()) {
            if (qt.name().equalsIgnoreCase(n)) return qt;
        }
        for (QuestionType qt : values()) {
            if (qt.moodleName != null && qt.moodleName.equalsIgnoreCase(n)) return qt;
        }
        if (ServerConfiguration.service != null) {
            for (QuestionType qt : values()) {
                String res = ServerConfiguration.service.Res(qt.name());
                if (res != null && !res.isEmpty() && res.trim().equalsIgnoreCase(n)) return qt;
            }
        }
        return null;
    }
}
