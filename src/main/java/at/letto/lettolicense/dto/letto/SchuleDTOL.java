package at.letto.lettolicense.dto.letto;

import at.letto.dto.RestDTO;
import at.letto.lettolicense.dto.data.SchuleDTO;
import lombok.Getter;
import lombok.Setter;

/** Schule mit Mitarbeiterliste und aktueller Lizenz für den Austausch mit dem Lizenzserver. */
@Getter
@Setter
public class SchuleDTOL extends RestDTO {
    private SchuleDTO schuleDTO = new SchuleDTO();
    /** true: der Lizenzserver soll den Schuldatensatz anlegen */
    private boolean create;
    private MitarbeiterDTOL[] mitarbeiterList = new MitarbeiterDTOL[0];
    private String currentLicense = "";

    public SchuleDTOL() {
    }
}
