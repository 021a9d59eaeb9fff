/*
 * Immutable record of the further teacher who made the assessment idBeurteilung: user id and
 * names, all set once in the constructor, with no setters.
 */
package at.letto.beurteilung.dto;

import lombok.Getter;

/** The further teacher who made an assessment. */
@Getter
public class FremdLehrerDTO {
    private final int idBeurteilung;
    private final int idUser;
    private final String nachname;
    private final String vorname;

    public FremdLehrerDTO(int idBeurteilung, int idUser, String nachname, String vorname) {
        this.idBeurteilung = idBeurteilung;
        this.idUser = idUser;
        this.nachname = nachname;
        this.vorname = vorname;
    }
}
