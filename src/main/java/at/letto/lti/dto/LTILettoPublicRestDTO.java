/*
 * Extends RestDTO with one public key text; the two-argument constructor passes the rest key to
 * RestDTO.
 */
package at.letto.lti.dto;

import at.letto.dto.RestDTO;
import lombok.Getter;
import lombok.Setter;

/** Öffentlicher Schlüssel dieses Programms für den LTI-Service. */
@Getter
@Setter
public class LTILettoPublicRestDTO extends RestDTO {
    private String lettoPublicKey;

    /**
     * Leaves the key null.
     */
    public LTILettoPublicRestDTO() {
    }

    public LTILettoPublicRestDTO(String restkey, String lettoPublicKey) {
        super(restkey);
        this.lettoPublicKey = lettoPublicKey;
    }
}
