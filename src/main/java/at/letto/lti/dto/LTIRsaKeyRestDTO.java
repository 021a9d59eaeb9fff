/*
 * Wraps one RSA key in a RestDTO request.
 */
package at.letto.lti.dto;

import at.letto.dto.RestDTO;
import lombok.Getter;
import lombok.Setter;

/** Ein RSA-Schlüssel zum Speichern oder Löschen im LTI-Service. */
@Getter
@Setter
public class LTIRsaKeyRestDTO extends RestDTO {
    private LtiRsaKeyDTO ltiRsaKey;

    public LTIRsaKeyRestDTO() {
    }

    public LTIRsaKeyRestDTO(String restkey, String kid, boolean tool, String privateKey, String publicKey) {
        super(restkey);
        // Builds the key from its four parts rather than taking a ready LtiRsaKeyDTO.
        this.ltiRsaKey = new LtiRsaKeyDTO(kid, tool, privateKey, publicKey);
    }
}
