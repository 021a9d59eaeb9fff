package daten.database;

/** Database error of the program, identified by a code (8: no EntityManager / database available). */
public class SQLException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int NO_DATABASE = 8;

    private final int code;

    public SQLException(int code) {
        super(message(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String message(int code) {
        if (code == NO_DATABASE) return "Datenbankfehler " + code + ": keine Datenbankverbindung";
        return "Datenbankfehler " + code;
    }
}
