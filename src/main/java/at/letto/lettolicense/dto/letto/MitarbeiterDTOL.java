/*
 * Bundles a staff function, a person and a school in one REST DTO for the license server. The
 * no-argument form creates an empty MitarbeiterDTO but leaves person and school null. The
 * three-argument form stores the given references and keeps the inherited rest key empty.
 */
package at.letto.lettolicense.dto.letto;

import at.letto.dto.RestDTO;
import at.letto.lettolicense.dto.data.MitarbeiterDTO;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.data.SchuleDTO;
import lombok.Getter;
import lombok.Setter;

/** Mitarbeiter einer Schule (Funktion und Person) für den Austausch mit dem Lizenzserver. */
@Getter
@Setter
public class MitarbeiterDTOL extends RestDTO {
    private MitarbeiterDTO mitarbeiterDTO = new MitarbeiterDTO();
    private PersonDTO personDTO;
    private SchuleDTO schuleDTO;

    public MitarbeiterDTOL() {
    }

    public MitarbeiterDTOL(MitarbeiterDTO mitarbeiterDTO, PersonDTO personDTO, SchuleDTO schuleDTO) {
        this.mitarbeiterDTO = mitarbeiterDTO;
        this.personDTO = personDTO;
        this.schuleDTO = schuleDTO;
    }
}
