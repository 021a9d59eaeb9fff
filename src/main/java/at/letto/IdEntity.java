package at.letto;

/** Entity mit ganzzahliger Id; Id 0 bedeutet: noch nicht gespeichert. */
public interface IdEntity {
    int getId();
}
