/*
 * School record exchanged with the license server: identifiers and contact data, pupil and teacher
 * counts, license dates kept as strings, flags and free-text info.
 */
package at.letto.lettolicense.dto.data;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Schuldatensatz am Lizenzserver. */
@Getter
@Setter
@NoArgsConstructor
public class SchuleDTO {
    private int idschuleletto;
    private String schulname;
    private String schulkennzahl;
    private String telefon;
    private String homepage;
    private String lettourl;
    private int schueleranzahl;
    private String demolizenzdatum;
    private String lizenzdatum;
    private int lehreranzahl;
    private boolean externalusers;
    private boolean payingstudents;
    private boolean encodepossible;
    private String info;
}
