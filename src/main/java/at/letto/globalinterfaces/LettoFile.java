package at.letto.globalinterfaces;

/** A file (image) attached to a text of a question. */
public interface LettoFile {

    String getFilename();

    /** HTML markup showing the image in the browser. */
    String getImageWeb(Boolean dblClick);
}
