/*
 * A Lehrinhalt with its descriptor id (0 when none is given) and the competences collected under
 * it. KompetenzenService creates it with an empty name and fills the name in later.
 */
package at.letto.kompetenzen.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A Lehrinhalt of the curriculum with its competences. */
@Getter
@Setter
public class LehrinhaltDTO {
    private int idLehrinhalt;
    private String lehrinhalt;
    private int idDeskriptor;
    /**
     * Starts empty, so competences can be added right after construction.
     */
    private List<KompetenzDTO> kompetenzen = new ArrayList<>();

    public LehrinhaltDTO(int idLehrinhalt, String lehrinhalt, Integer idDeskriptor) {
        this.idLehrinhalt = idLehrinhalt;
        this.lehrinhalt = lehrinhalt;
        this.idDeskriptor = idDeskriptor == null ? 0 : idDeskriptor;
    }
}
