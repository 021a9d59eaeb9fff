package at.letto.globalinterfaces;

/** A user of the program, as the printing and question loading code sees it. */
public interface LettoUser {
}
