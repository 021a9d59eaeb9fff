package daten.moodle;

/** Error while exporting, printing or compiling a question; getInfo() is the text shown to the user. */
public class MoodleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MoodleException(String info) {
        super(info);
    }

    public String getInfo() {
        return getMessage();
    }
}
