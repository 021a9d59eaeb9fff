package at.letto.globalinterfaces;

/** The random value range of one variable of a question. */
public interface LettoDatasetDefinition {

    String getName();

    /** Unit of the variable (SI unit, possibly followed by comma separated keywords). */
    String getEinheit();
}
