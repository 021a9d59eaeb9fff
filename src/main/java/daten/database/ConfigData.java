package daten.database;

import at.letto.dto.enums.ConfigTyp;

/** A config entry (global/school or a user's own): its value and the type of the value. */
public interface ConfigData {

    String getText();

    ConfigTyp getTyp();
}
