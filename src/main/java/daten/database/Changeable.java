package daten.database;

/** An entity with a dirty flag: set when a value really changes, cleared after saving or loading. */
public interface Changeable {

    /** Marks the object as changed. */
    void setChanged();

    boolean isChanged();

    void setChanged(boolean changed);
}
