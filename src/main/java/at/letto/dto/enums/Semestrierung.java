package at.letto.dto.enums;

/** Semestereinteilung einer Klasse bzw. Auswahl des angezeigten Zeitraums. */
public enum Semestrierung {
    Wintersemester, Sommersemester, GanzesJahr, NichtSemestriert, wechselnd, AktuellesSemester
}
