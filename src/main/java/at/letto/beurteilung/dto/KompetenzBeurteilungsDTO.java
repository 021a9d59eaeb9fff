/*
 * Links the assessment idBeurteilung to one competence, by id and name, with its level; all four
 * values are set in the constructor.
 */
package at.letto.beurteilung.dto;

import at.letto.dto.enums.Level;
import lombok.Getter;
import lombok.Setter;

/** A competence an assessment refers to, with the level. */
@Getter
@Setter
public class KompetenzBeurteilungsDTO {
    private int idBeurteilung;
    private int idKompetenz;
    private String kompetenz;
    private Level level;

    public KompetenzBeurteilungsDTO(int idBeurteilung, int idKompetenz, String kompetenz, Level level) {
        this.idBeurteilung = idBeurteilung;
        this.idKompetenz = idKompetenz;
        this.kompetenz = kompetenz;
        this.level = level;
    }
}
