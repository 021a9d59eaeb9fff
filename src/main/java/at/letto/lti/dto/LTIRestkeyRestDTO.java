/*
 * Carries a replacement rest key beside the current one, which the constructor passes to RestDTO.
 */
package at.letto.lti.dto;

import at.letto.dto.RestDTO;
import lombok.Getter;
import lombok.Setter;

/** Neuer Rest-Key für den LTI-Service. */
@Getter
@Setter
public class LTIRestkeyRestDTO extends RestDTO {
    private String newRestkey;

    /**
     * Leaves newRestkey null.
     */
    public LTIRestkeyRestDTO() {
    }

    public LTIRestkeyRestDTO(String restkey, String newRestkey) {
        super(restkey);
        this.newRestkey = newRestkey;
    }
}
