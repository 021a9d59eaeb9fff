package at.letto.math.html;

/** Modes of reading question HTML. */
public class HTMLParser {

    /** GUI: HTML written in the editor. */
    public enum HTMLPARSEMODE { GUI }
}
