package at.letto.lettolicense.dto.letto;

import at.letto.dto.RestDTO;

/** Benutzer für den Austausch mit dem Lizenzserver. */
public class LettoUserDTOL extends RestDTO {
    public LettoUserDTOL() {
    }
}
