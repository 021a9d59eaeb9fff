package at.letto.dto.enums;

/** Auswählbarer Eintrag mit Kennung und Anzeigetext. */
public interface Selectable {
    int getId();

    String getText();
}
