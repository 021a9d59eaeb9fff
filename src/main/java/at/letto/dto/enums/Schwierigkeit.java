package at.letto.dto.enums;

/** Schwierigkeitsgrad einer Teilfrage (Bewertungsstrenge). */
public enum Schwierigkeit {
    Mild, Normal, Streng
}
