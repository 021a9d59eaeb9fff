package at.letto.dto.enums;

/** Rechte eines Benutzers an einer Kategorie bzw. Frage. */
public enum UserRights {
    NoRights, MainCategory, Owner_foreign_Question, Owner
}
