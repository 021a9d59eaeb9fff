package at.letto.tools.html;

/** Output format when a text of a question is rendered. */
public enum HTMLMODE {
    /** HTML for the pages of the program */
    HTML,
    /** HTML for the editor (GUI) */
    GUI,
    /** plain text without markup */
    PLAINTEXT,
    /** TeX for printing */
    TEXA
}
