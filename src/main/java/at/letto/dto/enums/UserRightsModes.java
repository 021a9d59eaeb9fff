package at.letto.dto.enums;

/** Art des Zugriffs, für den Rechte geprüft werden. */
public enum UserRightsModes {
}
