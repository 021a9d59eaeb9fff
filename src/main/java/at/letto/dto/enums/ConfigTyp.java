package at.letto.dto.enums;

/** Datentyp eines Konfigurationseintrags. */
public enum ConfigTyp {
    TEXT, INT, DOUBLE, BOOLEAN, IMG
}
