/*
 * Holds one RSA key: its id, a tool flag, and the private and public key texts.
 */
package at.letto.lti.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** RSA-Schlüssel des LTI-Service (kid "OWNKEY" ist der eigene Tool-Schlüssel). */
@Getter
@Setter
@NoArgsConstructor
public class LtiRsaKeyDTO {
    private String kid;
    private boolean tool;
    private String privateKey;
    private String publicKey;

    /**
     * Takes the four fields in declaration order, unchecked.
     */
    public LtiRsaKeyDTO(String kid, boolean tool, String privateKey, String publicKey) {
        this.kid = kid;
        this.tool = tool;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }
}
