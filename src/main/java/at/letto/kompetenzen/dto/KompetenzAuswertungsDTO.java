/*
 * Immutable evaluation row for one pupil and one competence, carrying its Lehrinhalt, descriptor,
 * test mode and level.
 */
package at.letto.kompetenzen.dto;

import at.letto.dto.enums.Level;
import lombok.Getter;

/** Points a pupil reached (ist) of the possible (soll) in one competence, Lehrinhalt, descriptor, test mode and level. */
@Getter
public class KompetenzAuswertungsDTO {
    private final int idKompetenz;
    private final String kompetenz;
    private final int idUser;
    private final double soll;
    private final double ist;
    private final int idLehrinhalt;
    private final String lehrinhalt;
    private final int idDeskriptor;
    private final String mode;
    private final Level level;

    /**
     * soll, ist and idDeskriptor are boxed, so a caller can pass null for missing values.
     */
    public KompetenzAuswertungsDTO(int idKompetenz, String kompetenz, int idUser, Double soll, Double ist, int idLehrinhalt,
                                   String lehrinhalt, Integer idDeskriptor, String mode, Level level) {
        this.idKompetenz = idKompetenz;
        this.kompetenz = kompetenz;
        this.idUser = idUser;
        // A null point value is stored as 0, so a row with both values missing counts as 0 of 0
        // points.
        this.soll = soll == null ? 0 : soll;
        this.ist = ist == null ? 0 : ist;
        this.idLehrinhalt = idLehrinhalt;
        this.lehrinhalt = lehrinhalt;
        // A missing descriptor becomes 0, the same id KompetenzenService uses for the group of
        // Lehrinhalte without a descriptor.
        this.idDeskriptor = idDeskriptor == null ? 0 : idDeskriptor;
        this.mode = mode;
        this.level = level;
    }
}
