package at.letto.lettolicense.dto.data;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Person (Ansprechpartner, Direktor) einer Schule am Lizenzserver. */
@Getter
@Setter
@NoArgsConstructor
public class PersonDTO {
    private String nachname;
    private String email;
    private String telefon;
}
