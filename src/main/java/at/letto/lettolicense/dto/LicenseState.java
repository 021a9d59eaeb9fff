package at.letto.lettolicense.dto;

/** Ergebnis eines Lizenzchecks am Lizenzserver. */
public enum LicenseState {
    updated, connectionerror
}
