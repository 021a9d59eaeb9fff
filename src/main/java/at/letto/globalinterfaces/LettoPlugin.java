package at.letto.globalinterfaces;

/** A plugin of a question. */
public interface LettoPlugin {

    String getName();

    String getTyp();
}
