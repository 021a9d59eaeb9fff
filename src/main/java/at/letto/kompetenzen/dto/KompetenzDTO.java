/*
 * A competence of the curriculum, tied to its Lehrinhalt and to its descriptor, which is 0 when
 * null is given.
 */
package at.letto.kompetenzen.dto;

import lombok.Getter;
import lombok.Setter;

/** A competence (Thema) of a Lehrinhalt of the curriculum; equal by the competence id. */
@Getter
@Setter
public class KompetenzDTO {
    private int idThema;
    private String thema;
    private int idLehrinhalt;
    private int idDeskriptor;

    public KompetenzDTO(int idThema, String thema, int idLehrinhalt, Integer idDeskriptor) {
        this.idThema = idThema;
        this.thema = thema;
        this.idLehrinhalt = idLehrinhalt;
        this.idDeskriptor = idDeskriptor == null ? 0 : idDeskriptor;
    }

    /**
     * Only idThema counts, so the same competence returned twice is treated as one.
     * loadLehrplanDeskriptoren relies on this in its contains check.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof KompetenzDTO && ((KompetenzDTO) o).idThema == idThema;
    }

    /**
     * The id itself serves as the hash, which stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return idThema;
    }
}
