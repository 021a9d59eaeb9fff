package at.letto.service.dto.config;

import lombok.Getter;

/** Name und Wert eines Konfigurationseintrags (global, Schule oder Benutzer). */
@Getter
public class ConfigDtoSimple {
    private final long id;
    private final String name;
    private final String text;

    public ConfigDtoSimple(long id, String name, String text) {
        this.id = id;
        this.name = name;
        this.text = text;
    }
}
