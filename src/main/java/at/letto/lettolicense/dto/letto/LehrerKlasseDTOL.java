package at.letto.lettolicense.dto.letto;

import at.letto.dto.RestDTO;

/** Lehrer-Klasse für den Austausch mit dem Lizenzserver. */
public class LehrerKlasseDTOL extends RestDTO {
    public LehrerKlasseDTOL() {
    }
}
