package at.letto.dto.enums;

/** Niveau einer Kompetenz. */
public enum Level {
    Grundlagen
}
