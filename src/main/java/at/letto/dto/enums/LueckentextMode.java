package at.letto.dto.enums;

/** Eingabeart der Lücken eines Lückentextes. */
public enum LueckentextMode {
    DragAndDrop
}
