package daten.database;

import at.letto.dto.enums.ConfigTyp;

/** A stored configuration value: its text and the type the text is read as. */
public interface ConfigData {
    String getText();
    ConfigTyp getTyp();
}
